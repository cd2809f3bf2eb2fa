/*
 * Searches bus lines by text typed or spoken into a search field and lists the results. Each
 * non-empty edit, and each tap on the refresh button, posts the text as "address" to the
 * line-search URL. The reply is a JSON array whose elements 0 and 1 are parsed into two line
 * lists. The radio group picks which of the two lists fills the ListView. Both lists are fields
 * shared by the radio listener, the HTTP callback and the adapter's detail button, which opens
 * LineDetailActivity with the line id and a status taken from the checked radio button.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.LineOpenLineBean;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;

public class CustomBusSearchActivity extends BaseActivity implements View.OnClickListener {
	private Button btn_back, btnRefresh;
	private ListView listView;
	private EditText editSearch;
	private Context context;
	private ProgressBar progressBar;
	private RadioGroup radioGroup;
	
	/**
	 * Set in initView and cancelled in onDestroy, so it must exist before the activity is
	 * destroyed.
	 */
	private ImageButton btnVoice;
	private RecordUtil recordUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_custombussearch);
		// initView must come first, because initEvent attaches listeners to the views it finds.
		initView();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recordUtil.cancel();
	}
	
	public void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		listView = (ListView) findViewById(R.id.listView);
		editSearch = (EditText) findViewById(R.id.et_inputLine);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		
		btnVoice = (ImageButton) findViewById(R.id.btn_voice);
		// Starting state has an empty field, so voice is offered and refresh is hidden; the text
		// watcher swaps the two whenever the text becomes empty or non-empty.
		btnRefresh.setVisibility(View.GONE);
		btnVoice.setVisibility(View.VISIBLE);
		btnVoice.setOnClickListener(this);
		recordUtil = RecordUtil.getInstance(context);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Hidden until a reply with at least one line arrives.
		radioGroup.setVisibility(View.GONE);
	}

	public void initEvent() {
		btn_back.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		editSearch.addTextChangedListener(textWatcher);
		
		// Each switch builds a new adapter from the current list field; before any reply both
		// lists are empty, so the ListView shows no rows.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio0:// 开通线路
					listView.setAdapter(new LineAdapter(context, lineOpenTuijian));
					break;
				case R.id.radio1:// 招募线路
					listView.setAdapter(new LineAdapter(context, lineRecruitTuijian));
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// Guards the refresh path with a toast, so queryLine never receives empty text from
			// here.
			if (TextUtils.isEmpty(editSearch.getText().toString())) {
				showShortToast("输入框不可为空");
				return;
			}
			queryLine(editSearch.getText().toString());
			break;
			
		case R.id.btn_voice:// 语音输入
			// RecordUtil receives both the field and the button, so spoken text can land in the
			// field.
			recordUtil.bindEditText(editSearch, btnVoice);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Element 0 of the reply feeds this list and element 1 feeds the next; each reply replaces
	 * them with new objects.
	 */
	private List<LineOpenLineBean> lineOpenTuijian = new ArrayList<LineOpenLineBean>();
	private List<LineOpenLineBean> lineRecruitTuijian = new ArrayList<LineOpenLineBean>();
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// Every change with text sends a request, so typing "ab" posts twice, first "a" and
			// then "ab".
			if (!TextUtils.isEmpty(text)) {
				queryLine(text);
				btnRefresh.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
			} else {
				btnRefresh.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
			}
		}
	};

	private void queryLine(String address) {
		AjaxParams params = new AjaxParams();
		params.put("address", address);
		HttpUtils.getSington(context).post(ServerURL.url_lineSearch, params,
						new HttpUtils.ResultCallBack() {
							@Override
							public void onSuccess(Object t) {
								// Shown as soon as any reply arrives; the finally block hides it
								// again when both lists come back empty.
								radioGroup.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.INVISIBLE);
								// Emptying first means a reply that fails to parse leaves both
								// lists empty, so the finally block reports no data. New lists, so
								// the shown adapter keeps the rows it was given.
								lineOpenTuijian = new ArrayList<LineOpenLineBean>();
								lineRecruitTuijian = new ArrayList<LineOpenLineBean>();
								try {
									// Throws if the reply is not a JSON array; the catch leaves
									// both lists empty.
									JSONArray jsonArray = new JSONArray(t.toString());
									// A missing or JSON null element is a list with no lines.
									lineOpenTuijian = new Gson().fromJson(
											jsonArray.isNull(0) ? "[]" : jsonArray.optString(0), new TypeToken<List<LineOpenLineBean>>() {}.getType());
									lineRecruitTuijian = new Gson().fromJson(
											jsonArray.isNull(1) ? "[]" : jsonArray.optString(1), new TypeToken<List<LineOpenLineBean>>() {}.getType());
									// Only the list for the checked button is shown; with neither
									// button checked, the adapter already in the ListView stays.
									switch (radioGroup.getCheckedRadioButtonId()) {
									case R.id.radio0:// 开通线路
										listView.setAdapter(new LineAdapter(context, lineOpenTuijian));
										break;
									case R.id.radio1:// 招募线路
										listView.setAdapter(new LineAdapter(context, lineRecruitTuijian));
										break;
									default:
										break;
									}
								} catch (Exception e) {
									// 解析失败时由 finally 统一提示
								} finally {
									// Example: 0 open lines and 2 recruit lines sum to 2, so the
									// group stays visible; 0 and 0 hide it and show the no-data
									// toast.
									if (lineOpenTuijian.size() + lineRecruitTuijian.size() < 1) {
										radioGroup.setVisibility(View.GONE);
										showShortToast("未查询到相关数据");
									}
								}
							}

							@Override
							public void onStart() {
								// The progress bar stays up until onSuccess or onFailure hides it.
								radioGroup.setVisibility(View.GONE);
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								radioGroup.setVisibility(View.GONE);
								progressBar.setVisibility(View.INVISIBLE);
								// Network failure hides the radio group and shows the net_error
								// string.
								showShortToast(getResources().getString(
										R.string.net_error));
							}
						});
	}

	/**
	 * Reads the list it is given directly, so its count follows that list object.
	 */
	class LineAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<LineOpenLineBean> list;

		public LineAdapter(Context context, List<LineOpenLineBean> list) {
			this.list = list;
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the line id.
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder;
			// A row layout is inflated only when there is no recycled view; the holder kept in the
			// tag saves the findViewById lookups on reuse.
			if (convertview == null) {
				convertview = inflater.inflate(R.layout.adapter_line_list, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertview.findViewById(R.id.textView);// 发车时间
				holder.tv_startAddress = (TextView) convertview.findViewById(R.id.tv_startAddress);// 出发地
				holder.tv_endAddress = (TextView) convertview.findViewById(R.id.tv_endAddress);// 目的地
				holder.btn_detail = (Button) convertview.findViewById(R.id.btn_detail);// 详情
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			final LineOpenLineBean line = list.get(position);
			holder.textView.setText("发车时间" + line.getStartTime());
			holder.tv_startAddress.setText(line.getStartAddress());
			holder.tv_endAddress.setText(line.getEndAddress());
			// The listener is set on every bind, so a recycled row always opens the line it is
			// showing now.
			holder.btn_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 进入线路详情界面
					Bundle bundle = new Bundle();
					// Concatenation turns the line id into a string.
					bundle.putString("lineId", line.getLineId() + "");
					// The status is read when the button is clicked: radio0 gives "1" and radio1
					// gives "0"; with neither checked, the bundle has no "status" key.
					switch (radioGroup.getCheckedRadioButtonId()) {
					case R.id.radio0:// 开通线路
						bundle.putString("status", "1");
						break;
					case R.id.radio1:// 招募线路
						bundle.putString("status", "0");
						break;
					default:
						break;
					}
					openActivity(LineDetailActivity.class, bundle);
				}
			});
			return convertview;
		}

		class ViewHolder {
			TextView tv_startAddress, tv_endAddress, textView;
			Button btn_detail;
		}

	}

}
