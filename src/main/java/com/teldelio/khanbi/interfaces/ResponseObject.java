/*
 * Base for items that can be selected in a list, with subclasses supplying the selection state. It
 * also maps a file name to a drawable for its file type by checking the lowercased name's ending,
 * so case is ignored. Names matching no listed ending get a generic file icon.
 */
package com.teldelio.khanbi.interfaces;

import com.teldelio.khanbi.R;

public abstract class ResponseObject {

    public abstract void setSelected(boolean state);
    public abstract boolean isSelected();

    public int getFileTypeIconRes(String fileName) {
        int iconID;
        // The suffix is matched without a dot, so "Song.MP3" and "remp3" both get the audio icon.
        // A null fileName throws NullPointerException at toLowerCase.
        if (fileName.toLowerCase().endsWith("mp3") || fileName.toLowerCase().endsWith("ogg") || fileName.toLowerCase().endsWith("aac")
                || fileName.toLowerCase().endsWith("wav") || fileName.toLowerCase().endsWith("wma") || fileName.toLowerCase().endsWith("flac")) {
            iconID = R.drawable.ic_audio_file_2_512;
        } else if (fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx")) {
            iconID = R.drawable.ic_excel_2_512;
        } else if (fileName.toLowerCase().endsWith("pdf")) {
            iconID = R.drawable.ic_pdf_file_512;
        } else if (fileName.toLowerCase().endsWith("ppt") || fileName.toLowerCase().endsWith("pptx")) {
            iconID = R.drawable.ic_powerpoint_2_512;
        } else if (fileName.toLowerCase().endsWith("mp4") || fileName.toLowerCase().endsWith("mkv") || fileName.toLowerCase().endsWith("flv")
                || fileName.toLowerCase().endsWith("wmv") || fileName.toLowerCase().endsWith("avi") || fileName.toLowerCase().endsWith("mov")) {
            iconID = R.drawable.ic_video_add_512;
        } else if (fileName.toLowerCase().endsWith("doc") || fileName.toLowerCase().endsWith("docx")) {
            iconID = R.drawable.ic_word_2_512;
        } else if (fileName.toLowerCase().endsWith("zip") || fileName.toLowerCase().endsWith("rar")) {
            iconID = R.drawable.ic_zip_512;
        } else {
            // Any other ending, such as "notes.txt", falls through to the generic file icon.
            iconID = R.drawable.file_icon_active;
        }
        return iconID;
    }
}
