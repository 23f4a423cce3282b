/*
 * Shows a runner's training stats and a list of their races, each with a button that sends that
 * race's result to the server. onCreateView inflates the layout and keeps references to the text
 * fields, scroll view and list, so the setters, loadPostList and scrollTop work only after it has
 * run. loadPostList hands the races to PostListAdapter and then stretches the list to the height
 * of all its rows. The adapter fills each row with an image loaded through ImageLoader, the race
 * time, and a post button whose click builds a request URL and passes it to the host
 * TrainActivity.
 */
package com.dalbetia.virtualrace;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class StatsTrainFragment extends Fragment {

    /**
     * These fields are set in onCreateView and stay null until then, so calling a setter before
     * the view exists throws.
     */
    private TextView paceTime, fastestMileTime, slowestMileTime;
    private ScrollView scrollView;
    private ListView postList;

    public StatsTrainFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_statstrain, container, false);
        scrollView = view.findViewById(R.id.scrollView);
        paceTime = view.findViewById(R.id.pacetime);
        fastestMileTime = view.findViewById(R.id.fastestmiletime);
        slowestMileTime = view.findViewById(R.id.slowestmiletime);
        postList = view.findViewById(R.id.postList);
        return view;

    }

    public void setPaceTime(String pacetime) {
        paceTime.setText(pacetime);
    }

    public void setFastestMileTime(String fastestmiletime) {
        fastestMileTime.setText(fastestmiletime);
    }

    public void setSlowestMileTime(String slowestmiletime) {
        slowestMileTime.setText(slowestmiletime);
    }

    /**
     * A null list leaves the current adapter and height unchanged, while an empty list still
     * replaces them. The fragment must be attached, since the adapter takes its context from the
     * activity.
     */
    public void loadPostList(List<JSONModels.MyRaces> result) {
        if (result != null) {
            PostListAdapter postListAdapter = new PostListAdapter(getActivity().getApplicationContext(), R.layout.postlistview, result);
            postList.setAdapter(postListAdapter);
            setPostListViewHeight();
        }
    }

    // Sizes the list to the total height of its rows so it can sit inside the scroll view
    public void setPostListViewHeight() {
        ListAdapter listAdapter = postList.getAdapter();
        if(listAdapter != null) {
            View mView = null;    int totalHeight = 0;
            // This uses the list's current width, which is 0 before layout. In UNSPECIFIED mode
            // the width is only a hint, so rows are not held to it.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(postList.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passing back the previous row view lets the adapter recycle it, so one view is
                // measured for every row. With PostListAdapter, each call here also starts an
                // image load for that row.
                mView = listAdapter.getView(i, mView, postList);
                // The first row's view is freshly inflated without a parent, so it has no layout
                // params until this line sets them. Later rows reuse the same view and keep them.
                if (i == 0)
                    mView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The height is UNSPECIFIED, so each row reports its full wrapped height.
                mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += mView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams par = postList.getLayoutParams();
            // n rows have n - 1 dividers between them; with 3 rows, 10px dividers and 300px of rows
            // the height is 300 + 20 = 320.
            par.height = totalHeight + (postList.getDividerHeight() * (listAdapter.getCount() - 1));
            // Setting the params again makes the list lay out at the fixed height.
            postList.setLayoutParams(par);
        }
    }

    /**
     * This scrolls the outer scroll view, which holds the stats and the fully expanded list, back
     * to its top.
     */
    public void scrollTop() {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * It is an inner class so it can reach the fragment's activity for the inflater and for the
     * post click.
     */
    public class PostListAdapter extends ArrayAdapter <JSONModels.MyRaces> {

        /**
         * The holder is kept in a row's tag, so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            private Button postRace;
            private ImageView raceImage;
            private TextView raceTime;
        }

        private int resource;
        private List<JSONModels.MyRaces> postModelList;
        private LayoutInflater postListInflater;

        public PostListAdapter(Context context, int resource, List<JSONModels.MyRaces> objects) {
            super(context, resource, objects);
            postModelList = objects;
            this.resource = resource;
            // The fragment must be attached here, because getActivity() is called while the
            // adapter is constructed.
            postListInflater = (LayoutInflater) StatsTrainFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            PostListAdapter.ViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent, so the root layout's own layout params are
                // not applied.
                convertView = postListInflater.inflate(resource, null);
                holder = new PostListAdapter.ViewHolder();
                holder.raceImage = convertView.findViewById(R.id.raceImage);
                holder.raceTime = convertView.findViewById(R.id.raceTime);
                holder.postRace = convertView.findViewById(R.id.postRace);
                convertView.setTag(holder);
            } else {
                holder = (PostListAdapter.ViewHolder) convertView.getTag();
            }

            // The progress bar is looked up on every call rather than kept in the holder.
            final ProgressBar imageProgressBar = convertView.findViewById(R.id.imageProgressBar);
            // Each callback toggles this row's progress bar: it is shown while loading and hidden
            // on failure, completion or cancel.
            ImageLoader.getInstance().displayImage(postModelList.get(position).getRaceImage(), holder.raceImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageProgressBar.setVisibility(View.GONE);
                }
            });
            holder.raceTime.setText(postModelList.get(position).getRaceTime());

            // A new listener is set on each bind, replacing the one from the row's previous
            // position. The captured position makes the click post the race the row currently
            // shows.
            holder.postRace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text values are URL encoded, so spaces or ampersands in names or cities
                    // reach the server as they are.
                    String queryParams;
                    // Parameters are appended in a fixed order to a single URL, and the Award
                    // parameter carries the race's age category.
                    queryParams = "https://racehost.example/APIService.php?Action=PostTime";
                    queryParams += "&RaceID=" + postModelList.get(position).getRaceID();
                    queryParams += "&RegID=" + postModelList.get(position).getRaceRegID();
                    queryParams += "&BIB=" + postModelList.get(position).getRaceBIB();
                    queryParams += "&GunTime=" + Uri.encode(postModelList.get(position).getRaceTime());
                    queryParams += "&FirstName=" + Uri.encode(postModelList.get(position).getRaceFirstName());
                    queryParams += "&LastName=" + Uri.encode(postModelList.get(position).getRaceLastName());
                    queryParams += "&DOB=" + Uri.encode(postModelList.get(position).getRaceDOB());
                    queryParams += "&Gender=" + Uri.encode(postModelList.get(position).getRaceGender());
                    queryParams += "&City=" + Uri.encode(postModelList.get(position).getRaceCity());
                    queryParams += "&State=" + Uri.encode(postModelList.get(position).getRaceState());
                    queryParams += "&Distance=" + Uri.encode(postModelList.get(position).getRaceDistance());
                    // The finished URL and the race ID go to the host activity, which must be a
                    // TrainActivity or the cast throws.
                    queryParams += "&Award=" + Uri.encode(postModelList.get(position).getRaceAgeCategory());
                    ((TrainActivity)StatsTrainFragment.this.getActivity()).postRaceTime(queryParams, postModelList.get(position).getRaceID());
                }
            });
            // The same view is returned whether it was inflated or recycled, now bound to this
            // position.
            return convertView;
        }
    }


}
