package com.example.study4dome2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

/**
 * Evening page of the timetable pager. It shows the shared lists in a grid and forwards taps and
 * long presses with the tag "evening".
 */
public class two_threefragment extends Fragment {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private ArrayList<String> titles;
    private String account;
    private GridView gridview;
    private View root;
    private MyGridViewClickListener gridViewClickListener;
    SwipeRefreshLayout swipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener refreshListener;

    ArrayList<String> alltitles=new ArrayList<>();
    ArrayList<String> alllights=new ArrayList<>();
    ArrayList<String> allcolors=new ArrayList<>();
    GridViewAdapter gridViewAdapter;

    public two_threefragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment two_threefragment.
     */
    // TODO: Rename and change types and number of parameters
    public static two_threefragment newInstance(String param1, String param2) {
        two_threefragment fragment = new two_threefragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState!=null){
            savedInstanceState.putParcelable("android:support:fragments",null);
        }
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * The lists and the refresh layout are held by reference from the parent, so changes the
     * parent makes to them show up here.
     */
    public two_threefragment(ArrayList<String> titles, String account,ArrayList<String> alltitles,ArrayList<String> alllights,
                             ArrayList<String> allcolors,SwipeRefreshLayout swipeRefreshLayout,
                             SwipeRefreshLayout.OnRefreshListener refreshListener) {
        this.titles=titles;
        this.account=account;
        this.alltitles=alltitles;
        this.alllights=alllights;
        this.allcolors=allcolors;
        this.swipeRefreshLayout=swipeRefreshLayout;
        this.refreshListener=refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (root!=null){
            ViewGroup parent=(ViewGroup)root.getParent();
            if (parent!=null){
                parent.removeView(root);
            }
            return root;
        }
        root=inflater.inflate(R.layout.fragment_two_threefragment, container, false);
        gridview=root.findViewById(R.id.gridview);
        gridViewAdapter=new GridViewAdapter(getActivity(),"evening",alltitles,
                alllights,allcolors);
        gridview.setAdapter(gridViewAdapter);
        gridViewClickListener=new MyGridViewClickListener(titles,getActivity(),"evening",
                account,swipeRefreshLayout,refreshListener);
        gridview.setOnItemClickListener(gridViewClickListener);
        gridview.setOnScrollListener(scrollListener);
        MyGridViewLongClickListener longClickListener=new MyGridViewLongClickListener(getActivity(),"evening",
                account,swipeRefreshLayout,refreshListener);
        gridview.setOnItemLongClickListener(longClickListener);
        return root;
    }

    private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int firstItemIndex=gridview.getFirstVisiblePosition();
            View firstItemV=gridview.getChildAt(0);
            // A missing first child counts as top 0, so an empty grid still allows
            // pull-to-refresh.
            int top=firstItemV==null?0:firstItemV.getTop();
            Log.d("gridview的距离顶部的参数",firstItemIndex+":"+top);
            // pull-to-refresh only while the grid sits at its very top
            if (swipeRefreshLayout!=null){
                // Refresh is disabled whenever the first row is not the first visible one or is
                // scrolled even partly off the top, so an upward drag scrolls the grid instead of
                // refreshing.
                swipeRefreshLayout.setEnabled(firstItemIndex==0&&top==0);
            }
        }
    };
}
