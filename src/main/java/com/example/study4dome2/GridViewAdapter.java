/*
 * Backs one period page of the timetable grid. Three parallel lists (titles, lit flags, color
 * codes) are shared by the morning, afternoon and evening pages. Each page reads them through an
 * offset of 0, 42 or 84, chosen by the period name. Each cell is sized so that 42 cells fill a
 * 7-by-6 grid, shows its title, and takes its stored color only when marked.
 */
package com.example.study4dome2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter
{
    ArrayList<String> alltitles=new ArrayList<>();//所有title

    ArrayList<String> alllights=new ArrayList<>();//所有亮度标记

    ArrayList<String> allcolors=new ArrayList<>();//所有颜色代码

    private LayoutInflater inflater;
    private Context context;
    private String time;
    /**
     * Only the list references are kept, so entries the caller adds to these lists later show up
     * on the next refresh.
     */
    public GridViewAdapter(Context context,String time,ArrayList<String> al,ArrayList<String> al_light,ArrayList<String> al_colors){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
        this.time=time;
        alltitles=al;
        alllights=al_light;
        allcolors=al_colors;
    }

    @Override
    public int getCount() {
        // There are either no cells or exactly 42, so once titles is non-empty all three lists
        // must hold at least offset + 42 entries, which is 126 for the evening page.
        return alltitles.isEmpty()?0:42;//课表还没到时没有格子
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
        Holder holder=new Holder();
        // A new view is inflated on every call, so an unmarked cell always starts from the
        // layout's own background and never keeps another cell's color.
        convertView=inflater.inflate(R.layout.griditem,null);

        holder.textView=convertView.findViewById(R.id.textView);
        convertView.setTag(holder);

        // Seven columns by six rows: on a 1080x2000 screen each cell is 1080/7 = 154 px wide and
        // (2000-500)/6 = 250 px high, with 500 px taken off before the rows share the height.
        int width=context.getResources().getDisplayMetrics().widthPixels/7;
        int height=(context.getResources().getDisplayMetrics().heightPixels-500)/6;

        holder.textView.setWidth(width);

        holder.textView.setHeight(height);

        //每个时间段42格，下午和晚上的数据依次往后偏移
        if (time.equals("morning")){
            // A title of 休息 is shown as a plus sign. A lit flag of 1 applies the color, which is
            // parsed as a decimal int, such as -16776961 for opaque blue.
            holder.textView.setText(alltitles.get(position).equals("休息")?"+":alltitles.get(position));
            if (alllights.get(position).equals("1")){//标记过：
                holder.textView.setBackgroundColor(Integer.parseInt(allcolors.get(position)));
            }
        }else if (time.equals("afternoon")){
            holder.textView.setText(alltitles.get(position+42).equals("休息")?"+":alltitles.get(position+42));
            if (alllights.get(position+42).equals("1")){//标记过
                holder.textView.setBackgroundColor(Integer.parseInt(allcolors.get(position+42)));
            }
        }else if (time.equals("evening")){
            holder.textView.setText(alltitles.get(position+42*2).equals("休息")?"+":alltitles.get(position+42*2));
            if (alllights.get(position+42*2).equals("1")){//标记过
                holder.textView.setBackgroundColor(Integer.parseInt(allcolors.get(position+2*42)));
            }
        }

        return convertView;
    }
    class Holder{
        TextView textView;
    }
}
