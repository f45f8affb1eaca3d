/*
 * Renders mixed ResponseObject items in a single row layout, choosing icon, text and colours by
 * each item's runtime type. Selected rows of the selectable types share the selectRow styling.
 * Unselected rows get grey text, a white background and an icon chosen by type. Rows are recycled
 * through convertView, so each branch sets its own colours and icon over whatever the previous
 * item left.
 */
package com.teldelio.khanbi.base.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.FileLocation;
import com.teldelio.khanbi.entities.DialogListViewItem;
import com.teldelio.khanbi.entities.FilterItem;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.entities.StringAdapterItem;
import com.teldelio.khanbi.entities.TeamResponse;
import com.teldelio.khanbi.entities.User;
import com.teldelio.khanbi.entities.UserEmail;
import com.teldelio.khanbi.interfaces.ResponseObject;

public class DialogListViewArrayAdapter extends ArrayAdapter<ResponseObject> {

    public DialogListViewArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a missing view is inflated; a recycled row keeps its earlier styling until a branch
        // below overwrites it.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_view_item, parent, false);
        }

        // getItem returns the object at this position; its class alone decides which branch runs,
        // and an item matching no branch is returned with the recycled view unchanged.
        ResponseObject responseObject = getItem(position);

        ImageView lIcon = (ImageView) convertView.findViewById(R.id.dialog_list_view_item_icon);
        TextView lText = (TextView) convertView.findViewById(R.id.dialog_list_view_item_name);

        // Check Object is of type User or not
        if(responseObject instanceof User){
            // Check isSelected
            if(responseObject.isSelected()){
                // Invoke Method to select row.
                selectRow(convertView,lText,lIcon);
            }else{
                // Set inactive-row
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                lIcon.setImageResource(R.drawable.user_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            // The name is set after styling in every branch, so selected and unselected rows show
            // the same text.
            lText.setText(((User) responseObject).getUserName());
        }else if(responseObject instanceof UserEmail){
            UserEmail userEmail = (UserEmail)responseObject;
            if(userEmail.isSelected()){
                selectRow(convertView,lText,lIcon);
            }else{
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                lIcon.setImageResource(R.drawable.user_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            // UserEmail has no name getter used here; its toString supplies the row text.
            lText.setText(userEmail.toString());
        }else if(responseObject instanceof FilterItem){
            FilterItem lItem = (FilterItem)responseObject;
            if(lItem.isSelected()){
                selectRow(convertView,lText,lIcon);
            }else{
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                // Filter items and string items share this inactive icon, and selectRow gives them
                // the active variant of the same look.
                lIcon.setImageResource(R.drawable.success_bg_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            lText.setText(lItem.getName());
        }else if(responseObject instanceof TeamResponse){
            if(responseObject.isSelected()){
                selectRow(convertView,lText,lIcon);
            }else{
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                lIcon.setImageResource(R.drawable.team_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            // Team rows show getFolderName as their label.
            lText.setText(((TeamResponse) responseObject).getFolderName());
        }else if(responseObject instanceof StringAdapterItem){
            StringAdapterItem lItem = (StringAdapterItem)responseObject;
            if(lItem.isSelected()){
                selectRow(convertView,lText,lIcon);
            }else{
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                lIcon.setImageResource(R.drawable.success_bg_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            lText.setText(lItem.getName());
        }else if(responseObject instanceof FolderResponse){
            // This branch checks no selection flag and sets no colour or background, only the icon
            // and the file name.
            boolean isFolder = (((FolderResponse) responseObject).isFolder());
            lIcon.setImageResource(isFolder ? R.drawable.folder_icon_inactive : R.drawable.file_inactive);
            lText.setText(((FolderResponse) responseObject).getFileName());
        }else if (responseObject instanceof FileLocation){
            FileLocation fileLocation = (FileLocation) responseObject;
            // A location with a null file is drawn as a folder, the same as a directory. For
            // example, a location built without a File shows the inactive folder icon.
            boolean isFolder = (fileLocation.getFile() == null || fileLocation.getFile().isDirectory());
            if (fileLocation.isSelected()) {
                selectRow(convertView, lText, lIcon);
            } else {
                lText.setTextColor(getContext().getResources().getColor(R.color.grey_80a3b2));
                lIcon.setImageResource(isFolder ? R.drawable.folder_icon_inactive : R.drawable.file_inactive);
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            }
            lText.setText(fileLocation.getName());
        }else if(responseObject instanceof DialogListViewItem){

            DialogListViewItem item = (DialogListViewItem)responseObject;

            // The first row gets rounded top corners. Every later row gets a top border, which
            // separates it from the row above.
            if(position == 0){
                convertView.setBackgroundResource(R.drawable.rounded_corner_top_white_color);
            }else{
                convertView.setBackgroundResource(R.drawable.shape_border_top);
            }

            // The icon comes from the item itself as a drawable resource id, not from a fixed type
            // icon.
            lIcon.setImageResource(item.getIcon());
            lText.setText(item.getName());
            lText.setTextColor(getContext().getResources().getColor(R.color.blue_19bafa));
            // Blue bold text is applied regardless of any selection state; this branch never
            // consults isSelected.
            lText.setTypeface(null, Typeface.BOLD);
        }

        return convertView;
    }

    /**
     * Replaces the type-specific icon with the same check icon for every type, so all selected
     * rows look alike.
     */
    private void selectRow(View view,TextView text,ImageView image){
        // Set active-row
        text.setTextColor(getContext().getResources().getColor(R.color.app_main_color));
        image.setImageResource(R.drawable.success_bg);

        view.setBackgroundColor(getContext().getResources().getColor(R.color.off_white));
    }
}
