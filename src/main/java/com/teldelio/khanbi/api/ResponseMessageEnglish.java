/*
 * Gives English texts for server response codes with a single switch. Each code maps to exactly
 * one fixed string. Any code not listed gets a generic fallback.
 */
package com.teldelio.khanbi.api;

public class ResponseMessageEnglish extends ResponseMessage {

	@Override
	public String getMessage(int pResponseCode) {
		// Cases run 0 to 38 without gaps, then 100, 101, 102 and 401 stand alone, so a code such
		// as 39 or 99 falls to the default.
		switch (pResponseCode) {
        // 0 is the same value as ServerResponse.SUCCESS.
        case 0:
            return "Successful";
        case 1:
            return "Please write down folder name";
        case 2:
            return "You don\u2019t have authorization  for this team";
        case 3:
            return "You already have a folder with this name";
        case 4:
            return "Please fill in the old password";
        case 5:
            return "Please fill in the new password";
        case 6:
            return "Please verify new password";
        case 7:
            return "Passwords don't match";
        case 8:
            return "Current password is incorrect";
        case 9:
            return "Image content can not be empty";
        case 10:
            return "Folder unavailable";
        case 11:
            return "File name can not be empty";
        case 12:
            return "File unavailable";
        case 13:
            return "New folder name can not be empty";
        case 14:
            return "New file  name can not be empty";
        case 15:
            return "File name is existing";
        case 16:
            return "Current folder name and new folder can not be the same. You must choose another folder name to move your folder.";
        case 17:
            return "Current folder of the file name and new folder name  can not be the same. You must choose another folder name to move your file.";
        case 18:
            return "Please write user name";
        case 19:
            return "User does not exist";
        case 20:
            return "Please Select Team";
        case 21:
            return "Please write email expiry date";
        case 22:
            return "Please use numeric format";
        case 23:
            return "Please write email address.";
        case 24:
            return "Please write one email address.";
        case 25:
            return "Email address format is not correct.";
        case 26:
            return "GUID is empty";
        case 27:
            return "This team folder can only be deleted by the creator.";
        case 28:
            return "This team folder can only rename by the user who created it.";
        case 29:
            return "User is already in the team";
        case 30:
            return "Only the team creator can add a new user.";
        case 31:
            return "Please select the user you want to add to the team.";
        case 32:
            return "The team creator can not be deleted.";
        case 33:
            return "Only the team creator can delete a user.";
        case 34:
            return "You don't have permission to upload a file to this team";
        case 35:
            return "You don't have permission to upload a file";
        case 36:
            return "No file found to upload";
        case 37:
            return "You don't have enough space to upload files";
        case 38:
            return "No preview available for this file";
        // 100 to 102 cover general failures rather than a specific input problem.
        case 100:
            return "Error during operation";
        case 101:
            return "System Error";
        case 102:
            return "Unauthorized computer";
        case 401:
            return "Unauthorized Access";
        // Also catches -1, which ServerResponse sets when a reply is neither JSON with a Message
        // field nor the literal true, so such replies read Unknown Error.
        default:
            return "Unknown Error";
		}
	}

}
