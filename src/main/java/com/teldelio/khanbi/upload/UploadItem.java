/*
 * Holds one upload row: a display name, a local file path, a status, and a progress count that the
 * dialog raises toward 100. Renaming keeps the extension of the path, and getFileTypeIconRes maps
 * a path's ending to an icon.
 */
package com.teldelio.khanbi.upload;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;

public class UploadItem {
	private static final String TAG = UploadItem.class.getSimpleName();
	/**
	 * Status codes of a row: waiting, being uploaded, or done.
	 */
	public static final int STATUS_READY = 0x1;
	public static final int STATUS_UPLOADING = 0x2;
	public static final int STATUS_COMPLETE = 0x3;
	private String name;
	private String filePath;
	private int uploadStatus;
	private int progress;

	public UploadItem(String name, String filePath, int uploadStatus) {
		this.name = name;
		this.filePath = filePath;
		this.uploadStatus = uploadStatus;
	}

	public String getName() {
		return name;
	}

	/**
	 * Takes the extension from the path, not from the old name: for "/sdcard/a.jpg", "holiday"
	 * becomes "holiday.jpg", while "holiday.jpg" stays as it is; for "/sdcard/dir.v2/file" the
	 * extension is "", so any name is kept unchanged.
	 */
	public void setName(String name) {
		int lDotIndex = filePath.lastIndexOf('.');
		// A path without an extension (no dot after the last slash) keeps the new name as it is
		String fileExtension = lDotIndex > filePath.lastIndexOf('/') ? filePath.substring(lDotIndex) : "";
		Logger.d(TAG, "file extension: " + fileExtension);
		this.name = name;
		if (!this.name.endsWith(fileExtension)) {
			this.name += fileExtension;
		}
		Logger.d(TAG, "New File name: " + this.name);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Matches the lower-cased end of the given path without needing a dot, and the first matching
	 * group wins: "report.PDF" gives the PDF icon, and an unknown ending gives the generic file
	 * icon.
	 */
	public int getFileTypeIconRes(String pFilePath) {
		if (pFilePath.toLowerCase().endsWith("mp3") || pFilePath.toLowerCase().endsWith("ogg")
			|| pFilePath.toLowerCase().endsWith("aac") || pFilePath.toLowerCase().endsWith("wav")
			|| pFilePath.toLowerCase().endsWith("wma") || pFilePath.toLowerCase().endsWith("flac")) {
			return R.drawable.ic_audio_file_2_512;
		}

		if (pFilePath.toLowerCase().endsWith("xls") || pFilePath.toLowerCase().endsWith("xlsx")) {
			return R.drawable.ic_excel_2_512;
		}

		if (pFilePath.toLowerCase().endsWith("pdf")) {
			return R.drawable.ic_pdf_file_512;
		}

		if (pFilePath.toLowerCase().endsWith("ppt") || pFilePath.toLowerCase().endsWith("pptx")) {
			return R.drawable.ic_powerpoint_2_512;
		}

		if (pFilePath.toLowerCase().endsWith("mp4") || pFilePath.toLowerCase().endsWith("mkv")
			|| pFilePath.toLowerCase().endsWith("flv") || pFilePath.toLowerCase().endsWith("wmv")
			|| pFilePath.toLowerCase().endsWith("avi") || pFilePath.toLowerCase().endsWith("mov")) {
			return R.drawable.ic_video_add_512;
		}

		if (pFilePath.toLowerCase().endsWith("doc") || pFilePath.toLowerCase().endsWith("docx")) {
			return R.drawable.ic_word_2_512;
		}

		if (pFilePath.toLowerCase().endsWith("zip") || pFilePath.toLowerCase().endsWith("rar")) {
			return R.drawable.ic_zip_512;
		}

		return R.drawable.file_icon_active;
	}
}
