/*
 * Adapts two parallel lists to a grid of tag views. The text of each tag is the string at a
 * position in userinfo_items, and its colour is picked from the number at the same position in
 * items_num. getCount follows userinfo_items, so items_num must have at least as many entries, or
 * getView throws IndexOutOfBoundsException. getItem always returns null and getItemId always
 * returns 0.
 */
package com.example.study4dome2.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.study4dome2.R;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> userinfo_items;
    private ArrayList<Integer> items_num;
    public GridAdapter(Context context, ArrayList<String> userinfo_items, ArrayList<Integer> items_num) {
        this.context=context;
        this.userinfo_items=userinfo_items;
        this.items_num=items_num;
    }

    @Override
    public int getCount() {
        return userinfo_items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        // A new view is inflated on every call and convertView is ignored. The Holder stored as
        // the tag is never read back here.
        View view = LayoutInflater.from(context).inflate(R.layout.itemtag,null);
        holder.tag = view.findViewById(R.id.tag);
        view.setTag(holder);
        holder.tag.setText(userinfo_items.get(position));
        // Unboxing a null entry here would throw NullPointerException.
        int ns=items_num.get(position);
        // 数量越大颜色等级越高
        if(ns>=30){
            holder.tag.setTextColor(context.getResources().getColor(R.color.blue));
        }
        if(ns>=60){
            holder.tag.setTextColor(context.getResources().getColor(R.color.purple));
        }
        if(ns>=90){
            holder.tag.setTextColor(context.getResources().getColor(R.color.red));
        }
        if(ns>=120){
            holder.tag.setTextColor(context.getResources().getColor(R.color.gold));
        }
        return view;
    }
    class Holder{
        TextView tag;
    }
}
