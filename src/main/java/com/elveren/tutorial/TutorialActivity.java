/*
 * Swipes through one page per entry in PICTURES. The adapter builds each PageFragment with its
 * index in the arguments, and the fragment uses that index to show the picture and its "n/total"
 * label.
 */
package com.elveren.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The tutorial: one page for each picture, swiped through; each page's close button leaves.
 */
public class TutorialActivity extends FragmentActivity {

	private static final int[] PICTURES = { R.drawable.tutorial1, R.drawable.tutorial2,
			R.drawable.tutorial3 };
	/**
	 * Key shared by getItem and PageFragment for the page index.
	 */
	private static final String ARG_PAGE = "page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// The index goes in the arguments bundle so the fragment still has it when the
				// framework recreates it; that also needs PageFragment to stay public and static.
				Fragment page = new PageFragment();
				Bundle args = new Bundle();
				args.putInt(ARG_PAGE, position);
				page.setArguments(args);
				return page;
			}

			@Override
			public int getCount() {
				return PICTURES.length;
			}
		});
	}

	public static class PageFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Index 2 of three pictures shows the third picture and the label "3/3".
			int page = getArguments().getInt(ARG_PAGE);
			View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
			((ImageView) view.findViewById(R.id.ivTutorial)).setImageResource(PICTURES[page]);
			((TextView) view.findViewById(R.id.tvPage)).setText((page + 1) + "/" + PICTURES.length);
			view.findViewById(R.id.ivClose).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing from any page ends the whole activity, not just the page.
					getActivity().finish();
				}
			});
			return view;
		}
	}
}
