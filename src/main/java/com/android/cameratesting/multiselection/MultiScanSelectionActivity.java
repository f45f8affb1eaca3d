/*
 * Shows the cropped images held in Singelton.lstImages as a selectable grid, lets the user delete
 * selected ones, and hands the remaining list to ResultActivity. The adapter is built on that same
 * list object, so its deletions shrink Singelton.lstImages directly and the Done handler reads the
 * pruned list. Selection counts flow back through onSelectionChanged to show or hide the delete
 * button. Whatever ResultActivity returns is passed straight on to this activity's own caller.
 */
package com.android.cameratesting.multiselection;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.cameratesting.ResultActivity;
import com.android.cameratesting.Singelton;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.views.GridAutofitLayoutManager;
import com.teldelio.khanbi.views.RecyclerMarginDecoration;

public class MultiScanSelectionActivity extends AppCompatActivity implements MultiSelectionAdapter.SelectionChangeListener {

    private static final String TAG = MultiScanSelectionActivity.class.getSimpleName();
    private MultiSelectionAdapter mAdapter;
    private ImageView mDeleteButton;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_selection_fragment);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        Resources res = getResources();
        // getDimension returns pixels; the int cast drops the fraction before
        // GridAutofitLayoutManager uses it as the item width.
        float itemWidth = res.getDimension(R.dimen.grid_item_width);

        mRecyclerView.setLayoutManager(new GridAutofitLayoutManager(this, (int) itemWidth));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        int margin = 4;
        mRecyclerView.addItemDecoration(new RecyclerMarginDecoration(margin));

        mDeleteButton = (ImageView) findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the adapter's marked items from the shared list; the adapter then
                // reports a count of 0 through onSelectionChanged, which hides this button.
                mAdapter.deleteSelectedItems();
            }
        });

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The adapter was created on Singelton.lstImages, so a positive count means
                    // get(0) below has an element; any exception in this handler is shown as a
                    // toast.
                    if (mAdapter.getItemCount() > 0) {
                        Logger.d(TAG, "Total images to process: " + Singelton.lstImages.size());

                        // add index.
                        for (int i = 0; i < Singelton.lstImages.size(); i++) {
                            Singelton.lstImages.get(i).index = i;
                            Logger.d(TAG, "image at " + i + " index: " +
                                    Singelton.lstImages.get(i).index);
                        }
                        Singelton.selectedIndex = Singelton.lstImages.get(0).index;
                        Logger.d(TAG, "selected Index: " + Singelton.selectedIndex);

                        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                        // 147 is the request code; onActivityResult does not check it.
                        startActivityForResult(intent, 147);
                    } else {
                        Toast.makeText(MultiScanSelectionActivity.this, getString(R.string.no_image_to_process), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MultiScanSelectionActivity.this, ExceptionUtils.getErrorMessage(e), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Attach the adapter after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter = new MultiSelectionAdapter(MultiScanSelectionActivity.this, Singelton.lstImages, Singelton.TYPE_CROPPED_IMAGE);
                mAdapter.setSelectionChangeListener(MultiScanSelectionActivity.this);
                mRecyclerView.setAdapter(mAdapter);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies ResultActivity's result code and data to this activity's caller and closes, so
        // the result passes through this screen unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onSelectionChanged(int selectedItemCount) {
        // GONE rather than INVISIBLE, so the button frees its layout space when nothing is
        // selected.
        if (selectedItemCount > 0) {
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mDeleteButton.setVisibility(View.GONE);
        }
    }
}
