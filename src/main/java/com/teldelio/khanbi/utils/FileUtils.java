/*
 * Classifies a file name or URL by its ending, either as a drawable for its icon or as one of the
 * type codes declared here. Both methods lower-case the string and test suffixes in a fixed order,
 * so the first matching branch decides. The two methods cover different sets: only getFileType
 * knows images and 3gp, and only getFileTypeIconRes knows zip, rar, mkv, flv and wmv.
 */
package com.teldelio.khanbi.utils;

import android.os.Environment;

import com.teldelio.khanbi.R;

import java.io.File;

public class FileUtils {

    public static final int IMAGE = 0;
    public static final int AUDIO = 1;
    public static final int PDF = 2;
    public static final int EXCEL = 3;
    public static final int WORD = 4;
    public static final int POWER_POINT = 5;
    public static final int VIDEO = 6;
    public static final int UNKNOWN = -1;

    /**
     * Same Downloads/ROKH folder the Downloader writes to, with a trailing separator so a file
     * name can be appended directly; it is fixed when the class loads.
     */
    public static final String APP_ROOT_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "ROKH"+ File.separator;

    /**
     * url must not be null; anything unmatched keeps the generic file icon.
     */
    public static int getFileTypeIconRes(String url) {
        int icon = R.drawable.file_icon_active;

        // Suffixes are tested without a dot, so "Song.MP3" and also a bare "mp3" give the audio
        // icon.
        if(url.toLowerCase().endsWith("mp3") || url.toLowerCase().endsWith("ogg") || url.toLowerCase().endsWith("aac") || url.toLowerCase().endsWith("wav") || url.toLowerCase().endsWith("wma") || url.toLowerCase().endsWith("flac")){
            icon = R.drawable.ic_audio_file_2_512;
        } else if(url.toLowerCase().endsWith("xls") || url.toLowerCase().endsWith("xlsx")){
            icon = R.drawable.ic_excel_2_512;
        } else if(url.toLowerCase().endsWith("pdf")){
            icon = R.drawable.ic_pdf_file_512;
        } else if(url.toLowerCase().endsWith("ppt") || url.toLowerCase().endsWith("pptx")) {
            icon =  R.drawable.ic_powerpoint_2_512;
        } else if( url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("mkv")
                || url.toLowerCase().endsWith("flv") || url.toLowerCase().endsWith("wmv")
                || url.toLowerCase().endsWith("avi") || url.toLowerCase().endsWith("mov")) {
            icon =  R.drawable.ic_video_add_512;
        } else if( url.toLowerCase().endsWith("doc") || url.toLowerCase().endsWith("docx")) {
            icon =  R.drawable.ic_word_2_512;
        } else if( url.toLowerCase().endsWith("zip") || url.toLowerCase().endsWith("rar")){
            icon = R.drawable.ic_zip_512;
        }
        return icon;
    }

    public static int getFileType(String url) {
        int type = UNKNOWN;

        // Null or empty input returns UNKNOWN (-1) before any suffix test.
        if(url == null || url.isEmpty())
            return type;

        // For example, "Report.PDF" lowers to "report.pdf", fails the image tests and returns PDF
        // (2).
        if(url.toLowerCase().endsWith("jpg") || url.toLowerCase().endsWith("jpeg") || url.toLowerCase().endsWith("png") || url.toLowerCase().endsWith("gif") || url.toLowerCase().endsWith("bmp") || url.toLowerCase().endsWith("jpe")){
            type = IMAGE;
        }
        else if(url.toLowerCase().endsWith("pdf")){
            type = PDF;
        }
        else if(url.toLowerCase().endsWith("xls") || url.toLowerCase().endsWith("xlsx")){
            type = EXCEL;
        }
        else if(url.toLowerCase().endsWith("doc") || url.toLowerCase().endsWith("docx")){
            type = WORD;
        }
        else if(url.toLowerCase().endsWith("ppt") || url.toLowerCase().endsWith("pptx")){
            type = POWER_POINT;
        }
        else if(url.toLowerCase().endsWith("mp3") || url.toLowerCase().endsWith("ogg") || url.toLowerCase().endsWith("aac") || url.toLowerCase().endsWith("wav") || url.toLowerCase().endsWith("wma") || url.toLowerCase().endsWith("flac")){
            type = AUDIO;
        }
        else if(url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("mov") || url.toLowerCase().endsWith("avi") || url.toLowerCase().endsWith("3gp")){
            type = VIDEO;
        }

        return type;
    }


}
