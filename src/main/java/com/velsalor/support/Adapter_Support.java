/*
 * Binds each list row to a command label and up to four images. The item strings are the labels,
 * and the features map gives, per label, drawable names that are resolved by name each time a row
 * is bound. Rows are recycled through a ViewHolder kept in the view's tag, so every slot must be
 * set or cleared on each bind to avoid showing a previous row's images. Every item must have an
 * entry in features, since its list is read without a null check.
 */
package com.velsalor.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;
import com.velsalor.nolan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Adapter_Support extends ArrayAdapter<String> {

    /**
     * Label to drawable names; only the first four names of each list are shown.
     */
    private HashMap<String, List<String>> features;
    private Context ctx;

    public Adapter_Support(Context context, int resource, ArrayList<String> items, HashMap<String, List<String>> features) {
        super(context, resource, items);
        this.ctx = context;
        this.features = features;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        public TextView cmd_id;
        public ImageView cmd_img_1;
        public ImageView cmd_img_2;
        public ImageView cmd_img_3;
        public ImageView cmd_img_4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null){
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.support_list_features, null);

            holder = new ViewHolder();

            holder.cmd_id = (TextView) convertView.findViewById(R.id.cmd_id);
            // The font is applied only at inflation; recycled rows keep it.
            holder.cmd_id.setTypeface( Fonts.getVerdanaFont(ctx.getAssets()));

            holder.cmd_img_1 = (ImageView) convertView.findViewById(R.id.cmd_img_1);
            holder.cmd_img_2 = (ImageView) convertView.findViewById(R.id.cmd_img_2);
            holder.cmd_img_3 = (ImageView) convertView.findViewById(R.id.cmd_img_3);
            holder.cmd_img_4 = (ImageView) convertView.findViewById(R.id.cmd_img_4);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String cmd = getItem(position);
        List<String> vals = this.features.get(cmd);

        holder.cmd_id.setText(cmd);

        // With no names, case 0 below never runs, so the slots a recycled row kept are cleared here.
        if (vals.isEmpty()){
            holder.cmd_img_1.setImageDrawable(null);
            holder.cmd_img_2.setImageDrawable(null);
            holder.cmd_img_3.setImageDrawable(null);
            holder.cmd_img_4.setImageDrawable(null);
        }

        for (int i = 0; i < vals.size(); i++){
            String img_name = vals.get(i);
            // getIdentifier returns 0 when no drawable has that name.
            int img_res = ctx.getResources().getIdentifier(img_name, "drawable", ctx.getPackageName());
            switch (i){
                // The first name also clears slots two to four, so a recycled row that had three
                // images shows only one when the new list has one name.
                case 0:
                    if (img_res != 0){
                        holder.cmd_img_1.setImageResource(img_res);
                    }else{
                        holder.cmd_img_1.setImageDrawable(null);
                    }
                    holder.cmd_img_2.setImageDrawable(null);
                    holder.cmd_img_3.setImageDrawable(null);
                    holder.cmd_img_4.setImageDrawable(null);
                    break;
                case 1:
                    holder.cmd_img_2.setImageResource(img_res);
                    break;
                case 2:
                    holder.cmd_img_3.setImageResource(img_res);
                    break;
                case 3:
                    holder.cmd_img_4.setImageResource(img_res);
                    break;
                // Names past the fourth are ignored.
                default:
                    break;
            }

        }
        return convertView;
    }
}
