/*
 * Lists the downloaded files passed to setDownloads in a scrolling list and acts on them. Tapping
 * a row opens it in an in-app previewer or an external app, chosen by file type. The share button
 * sends the file through a FileProvider content URI. A row swipes open to show upload and delete
 * buttons: upload hands the file to the hosting ResideMenuActivity, and delete removes it from
 * disk and from the list. mDownloads is the one list shared by the adapter and every row holder,
 * so changes from a deletion show on the next redraw.
 */
package com.teldelio.khanbi.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.previews.AudioPreviewActivity;
import com.teldelio.khanbi.previews.BasePreviewActivity;
import com.teldelio.khanbi.previews.ImagePreviewActivity;
import com.teldelio.khanbi.previews.PDFViewActivity;
import com.teldelio.khanbi.previews.VideoPreviewActivityNew;
import com.teldelio.khanbi.reside_menu.ResideMenuActivity;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFilesDialog extends RoundedCornerDialog {

    private static final String TAG = DownloadedFilesDialog.class.getSimpleName();
    private static final String KEY_DOWNLOADS = "KEY_DOWNLOADS";

    private List<File> mDownloads;

    public DownloadedFilesDialog() {

    }

    /**
     * An empty bundle is attached here so that setDownloads has arguments to write into; without
     * it getArguments would be null.
     */
    public static DownloadedFilesDialog newInstance() {
        Bundle args = new Bundle();
        DownloadedFilesDialog fragment = new DownloadedFilesDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the dialog is shown; the adapter reads this list directly and
     * getItemCount fails on null. The list is kept in the arguments, so a recreated fragment lists
     * the same files, less those deleted.
     */
    public DownloadedFilesDialog setDownloads(List<File> downloads) {
        // The copy is an ArrayList so it can be stored as Serializable and later shrunk by
        // deleteFile.
        getArguments().putSerializable(KEY_DOWNLOADS, new ArrayList<>(downloads));
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is unchecked; anything other than a list of File under this key would fail only
        // when a row is bound.
        mDownloads = (List<File>) getArguments().getSerializable(KEY_DOWNLOADS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloaded_files_dialog, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fixed size tells the RecyclerView that content changes do not resize it, so removals do
        // not trigger a full relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new DownloadsAdapter());
        view.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Works only when the host activity is a ResideMenuActivity. Any other host throws
     * ClassCastException, which is caught, so the dialog stays open and nothing is uploaded.
     */
    private void uploadFile(File file) {
        try {
            ResideMenuActivity resideMenuActivity = (ResideMenuActivity) getActivity();
            resideMenuActivity.onUploadRequested(file);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row is backed by the entry at the same index in mDownloads; the count and bindings read
     * that list directly.
     */
    private class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadedItemHolder> {

        @Override
        public DownloadedItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_file_item, parent, false);
            return new DownloadedItemHolder(view);
        }

        @Override
        public void onBindViewHolder(DownloadedItemHolder holder, int position) {
            holder.bindView(position);
        }

        @Override
        public int getItemCount() {
            return mDownloads.size();
        }


        /**
         * Handles clicks from the share, upload and delete buttons and from the row surface,
         * sorting them by view id in onClick.
         */
        public class DownloadedItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private SwipeLayout swipeLayout;
            private TextView fileName;
            private ImageButton uploadButton;
            private ImageButton deleteButton;
            private ImageView typeIcon;

            public DownloadedItemHolder(View itemView) {
                super(itemView);
                fileName = (TextView) itemView.findViewById(R.id.file_name);
                uploadButton = (ImageButton) itemView.findViewById(R.id.upload_btn);
                deleteButton = (ImageButton) itemView.findViewById(R.id.delete_btn);
                uploadButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);

                swipeLayout = (SwipeLayout) itemView.findViewById(R.id.uploadSwipeListView);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                swipeLayout.setSwipeEnabled(true);
                // Dragging from the left edge pulls out the menu holding the upload and delete
                // buttons; the right edge is added with no view.
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.leftToRightSwipeMenu));
                swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);

                // A close is posted 50 ms after the holder is built, so a new row is shown closed.
                swipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.close();
                    }
                }, 50);

                typeIcon = (ImageView) itemView.findViewById(R.id.type_icon);
                // The surface has no case of its own in onClick, so a tap on it falls to the
                // default branch and opens the file.
                swipeLayout.getSurfaceView().setOnClickListener(this);
                itemView.findViewById(R.id.share_button).setOnClickListener(this);

            }

            /**
             * The type icon is chosen from the file name alone, not from the file's content.
             */
            public void bindView(int position) {
                File file = mDownloads.get(position);
                fileName.setText(file.getName());
                typeIcon.setImageResource(FileUtils.getFileTypeIconRes(file.getName()));
            }

            @Override
            public void onClick(View view) {

                // getAdapterPosition can be NO_POSITION (-1) during layout changes; the share,
                // open and delete paths catch the resulting exception, and upload skips it.
                switch (view.getId()) {
                    case R.id.share_button:
                        shareFile(getAdapterPosition());
                        break;

                    case R.id.upload_btn:
                        if (getAdapterPosition() != RecyclerView.NO_POSITION)
                            uploadFile(mDownloads.get(getAdapterPosition()));
                        break;

                    case R.id.delete_btn:
                        deleteFile(getAdapterPosition());
                        break;

                    default:
                        openFile(getAdapterPosition());

                }

            }

            private void openFile(int adapterPosition) {

                try {

                    // A stale position, such as -1 or one past the end after a deletion, throws
                    // here and ends in the generic open error.
                    File fileToOpen = mDownloads.get(adapterPosition);
                    int fileType = FileUtils.getFileType(fileToOpen.getAbsolutePath());
                    // The cases map FileUtils' type codes to viewers: UNKNOWN shows a preview
                    // error, the office types go to an external app, and other codes do nothing.
                    // Image preview leaves this dialog open while the others dismiss it.
                    switch (fileType) {
                        case FileUtils.UNKNOWN:
                            showAlertMessage(getString(R.string.preview_failed_msg), false);
                            break;
                        case FileUtils.IMAGE:
                            Intent imageIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                            imageIntent.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, fileToOpen.getAbsolutePath());
                            startActivity(imageIntent);
                            break;
                        case FileUtils.AUDIO:
                            Intent audioIntent = new Intent(getActivity(), AudioPreviewActivity.class);
                            audioIntent.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, fileToOpen.getAbsolutePath());
                            startActivity(audioIntent);
                            dismiss();
                            break;
                        case FileUtils.VIDEO:
                            Intent videoIntent = new Intent(getActivity(), VideoPreviewActivityNew.class);
                            videoIntent.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, fileToOpen.getAbsolutePath());
                            startActivity(videoIntent);
                            dismiss();
                            break;


                        case FileUtils.EXCEL:
                        case FileUtils.WORD:
                        case FileUtils.POWER_POINT:
                            // The position is read again here, and openOfficeFile catches its own
                            // errors, so an office failure never reaches the catch below.
                            openOfficeFile(getAdapterPosition());
                            break;
                        case FileUtils.PDF:
                            Intent intent = new Intent(getActivity(), PDFViewActivity.class);
                            intent.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, fileToOpen.getAbsolutePath());
                            startActivity(intent);
                            dismiss();

                            break;
                        default:

                            break;


                    }
                } catch (Exception e) {

                    // ActivityNotFoundException means no activity accepted the intent; every other
                    // exception gets the generic file-open message.
                    if (e instanceof ActivityNotFoundException) {
                        showAlertMessage(getString(R.string.no_app_found), false);
                    } else {
                        showAlertMessage(getString(R.string.file_open_error), false);
                    }

                    e.printStackTrace();
                }

            }

            /**
             * Launches ACTION_VIEW so that an installed app shows the file, using the sniffed or
             * guessed MIME type.
             */
            private void openOfficeFile(int adapterPosition) {


                try {
                    File file = mDownloads.get(adapterPosition);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The type is sniffed from the file's leading bytes first and falls back to
                    // the extension.
                    FileInputStream stream = new FileInputStream(file);
                    String type = URLConnection.guessContentTypeFromStream(stream);
                    stream.close();
                    if (type == null) {
                        type = URLConnection.guessContentTypeFromName(file.getName());
                    }
                    Uri uri;
                    // On Lollipop and later the file goes out as a FileProvider content URI with
                    // read permission granted to the receiver; older releases get a plain file
                    // URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The authority is the package name plus ".provider", and it must match a
                        // provider declared in the manifest, or getUriForFile throws and the error
                        // message is shown.
                        uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    // The type can still be null if both guesses fail, and then the intent carries
                    // the URI with no type.
                    intent.setDataAndType(uri, type);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof ActivityNotFoundException) {
                        showAlertMessage(getString(R.string.no_app_found), false);
                    } else {
                        showAlertMessage(ExceptionUtils.getErrorMessage(e), false);
                    }
                }
            }

            /**
             * Offers the file to any app that accepts ACTION_SEND. It uses a FileProvider URI on
             * every API level and finds the MIME type the same way as openOfficeFile.
             */
            private void shareFile(int adapterPosition) {

                try {


                    File file = mDownloads.get(adapterPosition);
                    // This uses the same authority as openOfficeFile, so a missing provider
                    // declaration fails here too and shows its error message.
                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    FileInputStream stream = new FileInputStream(file);
                    String type = URLConnection.guessContentTypeFromStream(stream);
                    stream.close();
                    if (type == null) {
                        type = URLConnection.guessContentTypeFromName(file.getName());
                    }
                    Logger.d(TAG, "mime: " + type);
                    shareIntent.setType(type);
                    // The receiving app reads the file through the content URI in EXTRA_STREAM,
                    // not through a path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivity(shareIntent);

                } catch (Exception e) {
                    e.printStackTrace();

                    if (e instanceof ActivityNotFoundException) {
                        showAlertMessage(getString(R.string.no_app_found), false);
                    } else {
                        showAlertMessage(ExceptionUtils.getErrorMessage(e), false);
                    }

                }
            }

            /**
             * Errors, including a stale position, are only printed; the user sees no message.
             */
            private void deleteFile(int adapterPosition) {

                try {

                    File file = mDownloads.get(adapterPosition);

                    // A row whose file is already gone from disk, or whose delete fails, stays in
                    // the list.
                    if (file.exists()) {
                        if (file.delete()) {
                            // Removal goes by File equality, which compares paths, so the first
                            // entry with that path is removed.
                            mDownloads.remove(file);
                            // The whole list is redrawn, which renumbers the rows after the
                            // removed one so later clicks index the shorter list correctly.
                            notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        }
    }

}
