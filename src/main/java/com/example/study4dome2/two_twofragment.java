/*
 * Shows the afternoon grid of items in a GridView and wires item click and long-click listeners
 * that share the account and the swipe-refresh objects. The item lists, titles and refresh objects
 * come from the multi-argument constructor. newInstance stores only two strings in the argument
 * Bundle, which onCreate reads back. The inflated view is kept in root, and each later
 * onCreateView detaches it from its old parent and returns it without rebuilding the adapter or
 * listeners. While the grid scrolls, the parent's pull-to-refresh is enabled only when the grid
 * sits at its very top.
 */
package com.example.study4dome2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class two_twofragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    GridViewAdapter gridViewAdapter;
    /**
     * These empty lists are used only when the fragment is built without the full constructor. The
     * adapter uses whichever lists are held when the view is first inflated.
     */
    ArrayList<String> alltitles = new ArrayList<>();
    ArrayList<String> alllights = new ArrayList<>();
    ArrayList<String> allcolors = new ArrayList<>();
    private GridView gridview;
    private MyGridViewClickListener gridViewClickListener;
    private View root;
    private String mParam1;
    private String mParam2;
    SwipeRefreshLayout swipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener refreshListener;
    private String account;

    /**
     * Android needs a public no-argument constructor to recreate a fragment. When it is used,
     * titles, account and the swipe-refresh objects stay null.
     */
    public two_twofragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment two_twofragment.
     */
    public static two_twofragment newInstance(String param1, String param2) {
        two_twofragment fragment = new two_twofragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //清除保存的fragment状态
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        // The saved fragments entry is cleared before super.onCreate because that call reads it to
        // restore fragments.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * This is passed only to the click listener; the long-click listener does not receive titles.
     */
    private ArrayList<String> titles;

    /**
     * Only references are stored, so the fragment shares these lists and refresh objects with its
     * caller.
     */
    public two_twofragment(ArrayList<String> titles, String account, ArrayList<String> alltitles, ArrayList<String> alllights, ArrayList<String> allcolors,SwipeRefreshLayout swipeRefreshLayout,SwipeRefreshLayout.OnRefreshListener refreshListener) {
        this.titles = titles;
        this.account = account;
        this.alltitles = alltitles;
        this.alllights = alllights;
        this.allcolors = allcolors;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 防止重复加载
        if (root != null){
            // A cached root may still be attached to the container of an earlier view creation.
            // Android throws if a view that already has a parent is returned, so it is detached
            // first.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null){
                parent.removeView(root);
            }
        }else{
            // Inflate the layout for this fragment
            root = inflater.inflate(R.layout.fragment_two_twofragment, container, false);
            gridview = root.findViewById(R.id.gridview);//定位id
            // The same "afternoon" label goes to the adapter and to both listeners.
            gridViewAdapter = new GridViewAdapter(getActivity(), "afternoon", alltitles, alllights, allcolors);
            gridview.setAdapter(gridViewAdapter);//这里是设置适配器，上面定义的适配器做的事情
            // scrollListener is a field initialised when the fragment is constructed, so it is
            // already set by the time the view is created.
            gridview.setOnScrollListener(scrollListener);

            gridViewClickListener = new MyGridViewClickListener(titles, getActivity(),"afternoon", account,swipeRefreshLayout,refreshListener);
            gridview.setOnItemClickListener(gridViewClickListener);

            // Unlike the click listener, this one is not kept in a field and lives only through
            // the grid's reference to it.
            MyGridViewLongClickListener myGridViewLongClickListener = new MyGridViewLongClickListener(getActivity(),"afternoon", account,swipeRefreshLayout,refreshListener);

            gridview.setOnItemLongClickListener(myGridViewLongClickListener);
        }
        return root;
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int firstItemIndex, top;
            // The first visible position; the grid is at its start only when it is 0 and the
            // first child's top offset is 0.
            firstItemIndex = gridview.getFirstVisiblePosition();
            View firstItemV = gridview.getChildAt(0);
            // An empty grid has no child 0, so top defaults to 0; with position 0 this leaves
            // refresh enabled. With position 0 and top -12, the first item is partly scrolled off,
            // so refresh is disabled.
            top = (firstItemV == null) ? 0 : firstItemV.getTop();
            Log.d("gridview的距离顶部的参数", "" + firstItemIndex + ":" + top);
            // 仅在列表位于顶部时允许下拉刷新
            if (swipeRefreshLayout != null) {
                // Position 0 first with a top of 0 means the grid is scrolled to its start; any
                // other state disables pull-to-refresh so scrolling up is not taken as a refresh.
                swipeRefreshLayout.setEnabled(firstItemIndex == 0 && top == 0);
            }
        }
    };
}
