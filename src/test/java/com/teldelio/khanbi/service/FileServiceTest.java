/*
 * Exercises FileService against the test server. requestToken first obtains a token. Each request
 * is then built, run with execute(true), and answered through a Reply, whose await result is the
 * reply text. The tests check that a token needs the right password and that a created folder
 * appears in the root listing. They also check that an uploaded file downloads byte for byte from
 * the returned link, and that an error code is worded in the chosen language.
 */
package com.teldelio.khanbi.service;

import com.google.gson.reflect.TypeToken;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FileServiceTest extends ServerTestCase {

    @Test
    public void tokenIsGrantedOnlyForTheRightPassword() {
        // Only the right password yields a reply containing "access_token"; the granted token is
        // also stored in the app settings with a "bearer " prefix.
        assertNull(requestToken("wrong"));
        assertTrue(requestToken(PASSWORD).contains("access_token"));
        assertTrue(AppSettings.getAccessToken(context).startsWith("bearer "));
    }

    @Test
    public void createdFolderIsListed() {
        requestToken(PASSWORD);
        ResponseParameters create = new ResponseParameters();
        create.setRequestKeys(RequestKeys.CREATE_FOLDER);
        create.setPath("");
        create.setFolderName("Reports");
        Reply created = new Reply();
        new FileService(context, created).createFolder(create).execute(true);
        created.await();
        assertTrue(created.params.getResponse().isSuccessful());

        Reply listed = new Reply();
        // Exactly one item in the root listing shows the root held nothing else before "Reports"
        // was made.
        new FileService(context, listed).localFileAndFolderList("", null, new ResponseParameters(),
                RequestKeys.LOCAL_FILE_AND_FOLDER_LIST).execute(true);
        List<FolderResponse> items = Utils.getGsonInstance().fromJson(listed.await(),
                new TypeToken<List<FolderResponse>>() {}.getType());
        assertEquals(1, items.size());
        assertEquals("Reports", items.get(0).getFileName());
        assertTrue(items.get(0).isFolder());
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        requestToken(PASSWORD);
        File file = tmp.newFile("notes.txt");
        // Non-ASCII characters are written as UTF-8 so the round trip also checks multi-byte
        // content, not only ASCII.
        Files.write(file.toPath(), "Quarterly notes\n\u00e7\u015f".getBytes(StandardCharsets.UTF_8));
        Reply uploaded = new Reply();
        new FileService(context, uploaded).uploadFile("", "notes.txt", file).execute(true);
        // A successful upload answers with the text "true".
        assertEquals("true", uploaded.await());

        ResponseParameters download = new ResponseParameters();
        download.setRequestKeys(RequestKeys.FILE_DOWNLOAD);
        download.setPath("");
        download.setFileName("notes.txt");
        Reply link = new Reply();
        new FileService(context, link).fileDownload(download).execute(true);
        // The download reply is a JSON object whose "Path" is a URL the stored file can be fetched
        // from directly.
        String path = new org.json.JSONObject(link.await()).getString("Path");
        assertTrue(path.endsWith(".txt"));
        try (InputStream in = new URL(path).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void errorCodeIsWordedInTheChosenLanguage() {
        requestToken(PASSWORD);
        ResponseParameters create = new ResponseParameters();
        create.setRequestKeys(RequestKeys.CREATE_FOLDER);
        create.setPath("");
        create.setFolderName("Reports");
        // The same ResponseParameters is sent twice; the second creation of "Reports" is a
        // duplicate, and its response is the one left in create.
        for (int i = 0; i < 2; i++) {
            Reply created = new Reply();
            new FileService(context, created).createFolder(create).execute(true);
            created.await();
        }
        ServerResponse response = create.getResponse();
        assertEquals(3, response.getCode());
        // The message is worked out at each call from the saved language, so after saving language
        // code 100 the same code-3 response reads differently.
        assertEquals("You already have a folder with this name", response.getStatusMessage(context));
        AppSettings.saveSelectedLanguageCode(context, 100);
        assertEquals("Bu Klasor Zaten Mevcut", response.getStatusMessage(context));
    }
}
