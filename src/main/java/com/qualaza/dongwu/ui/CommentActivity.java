/*
 * Shows the comments for the program held by App and posts new ones. onCreate binds the views,
 * then initListData fetches page 1 and creates the adapter. Pulling up from the list end fetches
 * the next page and appends it, and a successful post makes refreshListData reload from page 1.
 * All loads share the comments list, which getComments appends to and hands to the adapter, as
 * well as currPage and count, which setLVMode uses to decide whether another page may exist. Each
 * response is turned back into bytes as ISO-8859-1 and decoded as UTF-8 before JSON parsing.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.CommentAdapter;
import com.qualaza.dongwu.entity.Comment;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.net.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.qualaza.dongwu.ui.base.BaseActivity;
import com.qualaza.dongwu.utils.ScreenUtils;
import com.qualaza.dongwu.widget.pulltorefresh.PullToRefreshBase;
import com.qualaza.dongwu.widget.pulltorefresh.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backIV;
	private TextView titleTV;
	private TextView commentCountTV;
	private PullToRefreshListView commentLV;
	private EditText commentET;
	private Button publishBtn;
	private Program currProgram;
	/**
	 * Shared across every load: getComments appends to this instance and returns it, so the
	 * adapter holds this same list after each load.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private CommentAdapter mAdapter;
	/**
	 * Page most recently requested. onRefresh raises it before sending, so it stays raised even
	 * when that page comes back empty or fails to parse.
	 */
	private int currPage = 1;
	/**
	 * Total number of comments loaded across all pages. refreshListData resets it, and setLVMode
	 * reads it.
	 */
	private int count = 0;
	private RelativeLayout progressRL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		// May be null. The title and the list load are skipped in that case, but getUrl and the
		// post parameters dereference it.
		currProgram = App.getInstance().getCurrentProgram();

		init();
		initListData();
	}

	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleTV);

		if (currProgram != null) {
			titleTV.setText(currProgram.getTitle());
		}
		commentCountTV = (TextView) findViewById(R.id.commentCountTV);
		commentLV = (PullToRefreshListView) findViewById(R.id.commentLV);
		commentLV
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The next page is requested from the current currPage, so after page 1
						// the first pull asks for page 2.
						currPage++;
						sendRequestNoDialog(Request.Method.GET,
								getUrl(currPage), new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {

										if (response != null
												&& response.length() > 0) {
											try {
												// Volley's StringRequest decodes as ISO-8859-1 when
												// no charset header is given, and that mapping is
												// byte-for-byte. Re-encoding and decoding as UTF-8
												// therefore recovers the original UTF-8 text.
												String responseStr = new String(
														response.getBytes("iso8859-1"),
														"UTF-8");

												// A body that is not a JSON array throws
												// JSONException, which is only logged. The refresh
												// indicator below is still completed.
												JSONArray commentJA = new JSONArray(responseStr);
												int currPageCount = commentJA
														.length();
												count += currPageCount;
												commentCountTV.setText(String.valueOf(count));

												// getComments appends this page to the shared list,
												// so setList receives every comment loaded so far,
												// not just the new page.
												mAdapter.setList(getComments(
														commentJA,
														currPageCount));

											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											Toast.makeText(
													CommentActivity.this,
													"无更多评论", Toast.LENGTH_SHORT)
													.show();
										}

										// Runs for empty, parsed and failed responses alike, so
										// the pull indicator is ended in each of these cases.
										commentLV.onRefreshComplete();
										
										// Re-evaluated from the new total. For example, 40 keeps
										// pull-up on and 47 turns it off.
										setLVMode();
									}
								});
					}
				});

		commentET = (EditText) findViewById(R.id.commentET);
		publishBtn = (Button) findViewById(R.id.publishBtn);
		publishBtn.setOnClickListener(this);
		
		progressRL = (RelativeLayout) findViewById(R.id.progressBarLayout);
	}

	private void initListData() {
		// With no program or no network, no request is made and only the spinner is hidden, so no
		// adapter is created.
		if(currProgram != null && App.getNetUtils().isNetworkAvailable()){

            sendRequestNoDialog(Request.Method.GET,
                    getUrl(currPage), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The spinner is hidden as soon as any response arrives, including an
                            // empty or unparseable one.
                            progressRL.setVisibility(View.GONE);
                            if (response != null
                                    && response.length() > 0) {


                                try {
                                    String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                                    JSONArray commentJA = new JSONArray(responseStr);
                                    int currPageCount = commentJA.length();
                                    count += currPageCount;
                                    commentCountTV.setText(String.valueOf(count));
                                    // The adapter is created only here or in refreshListData.
                                    // onRefresh relies on it already existing, so pull-up is
                                    // enabled only once it is set.
                                    mAdapter = new CommentAdapter(CommentActivity.this, getComments(commentJA, currPageCount));
                                    commentLV.setAdapter(mAdapter);
                                    setLVMode();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

		}else{
			progressRL.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;

		case R.id.publishBtn:
			ScreenUtils.hide(this, commentET);
			String commentStr = commentET.getText().toString();
			// Input that is only whitespace is rejected with a toast. Otherwise the untrimmed text
			// is what gets sent.
			if (commentStr.trim().length() > 0) {
				ConfigUrl configUrl = App.getInstance().getConfigUrl();
				// Without a ConfigUrl, nothing is posted and no message is shown.
				if (configUrl != null) {
					StringRequest request = new StringRequest(Request.Method.POST,
							configUrl.getAddCommentUrl(),
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										String responseStr = new String(
												response.getBytes("iso8859-1"),
												"UTF-8");
										JSONObject commentJO = new JSONObject(responseStr);
										String msg = commentJO.getString("msg");
										// Only an exact match of this success text clears the
										// field and reloads the list. Any message is shown.
										if ("发表成功".equals(msg)) {
											commentET.setText("");
											refreshListData();
										}
										Toast.makeText(CommentActivity.this, msg,
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, errorListener()) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							params.put("newsid", currProgram.getAudioId());
							params.put("catid", currProgram.getCatId());
							// The content is read from the field when the request body is built.
							// The field is cleared only after the success response arrives.
							params.put("content", commentET.getText().toString());
							// Every post is sent under this fixed user name.
							params.put("username", "冬吴相对论Android用户");
							return params;
						}
					};

					// The post goes straight to this queue rather than through
					// sendRequestNoDialog. Failures go to the base class's errorListener.
					RequestManager.getRequestQueueForImage(this).add(request);
				}
			} else {
				Toast.makeText(this, getString(R.string.content_is_null),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Reloads from page 1. The old list and page are reset only once a non-empty response arrives
	 * and parses as a JSON array.
	 */
	protected void refreshListData() {
		sendRequestNoDialog(Request.Method.GET,
				getUrl(1), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null && response.length() > 0) {
							try {
								String responseStr = new String(
										response.getBytes("iso8859-1"), "UTF-8");
								JSONArray commentJA = new JSONArray(responseStr);
								// The shared list is emptied before getComments refills it. This
								// leaves the existing adapter's list holding only page 1.
								comments.clear();
								currPage = 1;
								// The total restarts from page 1's size. For example, 20 items
								// enables pull-up, and with currPage at 1 the next pull asks for
								// page 2.
								count = commentJA.length();
								commentCountTV.setText(String.valueOf(count));
								
								setLVMode();

								if (mAdapter != null) {
									mAdapter.setList(getComments(commentJA,
											count));
								} else {
									mAdapter = new CommentAdapter(
											CommentActivity.this,
											getComments(commentJA, count));
									commentLV.setAdapter(mAdapter);
								}

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}
	
	private void setLVMode() {
		// A total that is a multiple of 20 is treated as a run of full pages, so another page may
		// exist. For example, 20 or 60 keeps pull-up on and 35 disables it. A total of 0 also
		// passes the check.
		if (count % 20 == 0) {
			commentLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		} else {
			commentLV.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	/**
	 * Returns null when no ConfigUrl is loaded. Query values are URL-encoded as UTF-8.
	 */
	private String getUrl(int currPage) {
		String url = null;
		ConfigUrl configUrl = App.getInstance().getConfigUrl();
		if (configUrl != null) {
			try {
				// Only the three program fields are encoded. The page number is appended as a
				// plain integer, as in "&page=3".
				url = configUrl.getGetCommentUrl() + "?newsid="
						+ URLEncoder.encode(currProgram.getAudioId(), "UTF-8") + "&catid="
						+ URLEncoder.encode(currProgram.getCatId(), "UTF-8") + "&url_long="
						+ URLEncoder.encode(currProgram.getWebUrl(), "UTF-8") + "&page=" + currPage;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Reads the first num items, where callers pass the array length. A missing key throws
	 * JSONException after any earlier items have already been added to the shared list.
	 */
	private ArrayList<Comment> getComments(JSONArray commentJA, int num)
			throws JSONException {

		for (int i = 0; i < num; i++) {
			JSONObject commentJO = (JSONObject) commentJA.get(i);
			Comment comment = new Comment();
			comment.setUsername(commentJO.getString("username"));
			comment.setContent(commentJO.getString("content"));
			comment.setAddtime(commentJO.getString("addtime"));
			comment.setAvatar(commentJO.getString("avatar"));
			comments.add(comment);
		}

		// This is the shared field itself, not a new list.
		return comments;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so that Baidu's analytics can time the visit to
		// this page.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
