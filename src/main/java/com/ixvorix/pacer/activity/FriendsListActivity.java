/*
 * Lists friends fetched from PacerAPI and opens a friend's profile when one is tapped. Each
 * onResume calls refreshViews, which requests the list, parses the JSON into MyFriendsResponse
 * with Jackson and then, on the UI thread, either fills the FriendsAdapter or shows the empty-list
 * message. The adapter field lasts across resumes, so the first load builds it and later loads
 * refill it. A tap passes the chosen User to FriendProfileActivity through the "user" extra.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.FriendsAdapter;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.MyFriendsResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class FriendsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    FriendsAdapter adapter;
    List<User> friends;
    ListView lvFriends;
    TextView tvNoFriends;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, including when returning from a friend's profile.
        refreshViews();
    }

    private void refreshViews() {
        if (!Utilities.isNetworkConnected(this)) {
            toast("You are not connected to the internet");
        } else {
            final AlertDialog dialog = getProgressDialog();
            // The progress dialog shows only before the first successful load; later refreshes
            // update without blocking the screen.
            if (this.adapter == null) {
                dialog.show();
            }
            PacerAPI.getFriends(this, new OnWebApiListener() {

                @Override
                public void onSuccess(final Object response, final String data) {
                    hideAlertDialog(dialog);

                    // This mapper keeps Jackson's default settings, so a response field that
                    // MyFriendsResponse does not declare makes readValue throw, which lands in the
                    // IOException branch below.
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        MyFriendsResponse myFriendsResponse = mapper.readValue(data, MyFriendsResponse.class);
                        if (myFriendsResponse != null) {

                            FriendsListActivity.this.friends = myFriendsResponse.response_data;

                            // A null list leaves the screen exactly as it was.
                            if (FriendsListActivity.this.friends != null) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // If the response holds zero friends, any existing adapter
                                        // is emptied beneath the now-visible empty message.
                                        if (FriendsListActivity.this.friends.size() > 0) {
                                            FriendsListActivity.this.tvNoFriends.setVisibility(View.GONE);

                                            // Later refreshes put the new list into the adapter
                                            // built over the first list.
                                            if (FriendsListActivity.this.adapter == null) {
                                                FriendsListActivity.this.adapter = new FriendsAdapter(FriendsListActivity.this, R.layout.item_friend,
                                                        FriendsListActivity.this.friends);
                                                // setAdapter is called only when the adapter is
                                                // created; later loads change the bound adapter in
                                                // place.
                                                FriendsListActivity.this.lvFriends.setAdapter(FriendsListActivity.this.adapter);
                                            } else {
                                                FriendsListActivity.this.adapter.clear();
                                                FriendsListActivity.this.adapter.addAll(FriendsListActivity.this.friends);
                                                FriendsListActivity.this.adapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            FriendsListActivity.this.tvNoFriends.setVisibility(View.VISIBLE);
                                            if (FriendsListActivity.this.adapter != null) {
                                                FriendsListActivity.this.adapter.clear();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        // Covers both malformed JSON and mapping errors. The empty message is then
                        // shown, but rows already in the adapter are not cleared.
                        e.printStackTrace();
                        MyLog.e("FriendListActivity", e.getMessage());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                FriendsListActivity.this.tvNoFriends.setVisibility(View.VISIBLE);

                            }
                        });
                    }
                }

                @Override
                public void onFailed(final String errorMsg) {
                    // A failed request closes the dialog and shows the empty message, again
                    // without clearing rows from an earlier load.
                    hideAlertDialog(dialog);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            FriendsListActivity.this.tvNoFriends.setVisibility(View.VISIBLE);

                        }
                    });
                }
            });
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        this.lvFriends = (ListView) findViewById(R.id.list);
        this.tvNoFriends = (TextView) findViewById(R.id.noActivity);
        // The activity itself handles row taps through onItemClick.
        this.lvFriends.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // The adapter was built over a List of User, so the item at the tapped position is a User.
        User friend = (User) adapterView.getItemAtPosition(position);

        Intent i = new Intent(this, FriendProfileActivity.class);
        // The User is passed as a Serializable under "user", the key FriendProfileActivity reads
        // in onCreate.
        i.putExtra("user", friend);
        startActivity(i);

    }

}
