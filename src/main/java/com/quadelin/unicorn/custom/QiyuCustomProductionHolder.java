/*
 * Renders a product card in a chat message list. getProductValue reduces the attachment's product
 * JSON to the fields the card shows, and getProductPrice reformats the price found under note.
 * bindContentView puts these values into the views that inflateFindView finds in the layout from
 * getViewHolderResId. A click listener on the title's parent view opens a web page built from
 * pagePath. That listener is cleared when there is no path or when the path contains
 * lazyproductDetail.
 */
package com.quadelin.unicorn.custom;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.R;
import com.quadelin.utils.LogUtil;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.customization.msg_list.baseviewholder.UnicornMessageViewHolder;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class QiyuCustomProductionHolder extends UnicornMessageViewHolder {
	private static final String TAG = "QiyuCustomProductionHolder";

	private ImageView ivMainPic;
	private TextView tvTitle;
	private TextView tvDesc;
	private TextView tvPrice;

	/**
	 * Returns the price with its currency symbol and grouped digits, or an empty string for null,
	 * empty or non-integer input. For example, "HK$12000" loses its prefix and parses to 12000;
	 * with a comma-grouping default locale it becomes "HK$12,000". "300" has no symbol and gets
	 * "¥300". "¥12.5" gives "" because parseInt rejects the decimal.
	 */
	public static String getProductPrice(String price) {
		if (price != null) {
			String upload = "getProductPrice:" + price;
			AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, upload);
		}
		String priceStr = price;
		String symbol = "¥";
		if (price != null && price.length() > 0) {
			if (price.contains("¥")) {
				// Drops only the first character, which is the symbol when the price starts with
				// ¥.
				priceStr = price.substring(1);
				symbol = "¥";
			} else if (price.contains("HK$")) {
				priceStr = price.substring("HK$".length());
				symbol = "HK$";
			}
			try {
				int value = Integer.parseInt(priceStr);
				NumberFormat numberFormat = NumberFormat.getNumberInstance();
				numberFormat.setGroupingUsed(true);
				String valueFormat = numberFormat.format(value);
				return symbol + valueFormat;
			} catch (NumberFormatException e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Copies only name, spuId, spuName, pagePath, pictureUrlString and note into a new object. A
	 * null or empty value, or one that is not a JSON object, yields an empty object rather than an
	 * exception.
	 */
	public static JSONObject getProductValue(String value) {
		LogUtil.d(TAG, "getProductValue:" + value);
		JSONObject customJSON = new JSONObject();
		if (value != null && !value.isEmpty()) {
			try {
				JSONObject jsonParse = new JSONObject(value);
				if (jsonParse.has("name")) {
					customJSON.put("name", jsonParse.optString("name"));
				}

				// productInfo takes precedence: when it is present, a top-level spuName is ignored
				// even if productInfo has none.
				if (jsonParse.optJSONObject("productInfo") != null) {
					JSONObject productInfo = jsonParse.optJSONObject("productInfo");
					if (productInfo.has("spuId")) {
						customJSON.put("spuId", productInfo.optString("spuId"));
					}
					if (productInfo.has("spuName")) {
						customJSON.put("spuName", productInfo.optString("spuName"));
					}
				} else if (jsonParse.has("spuName")) {
					customJSON.put("spuName", jsonParse.optString("spuName"));
				}


				if (jsonParse.has("pagePath")) {
					customJSON.put("pagePath", jsonParse.optString("pagePath"));
				}
				if (jsonParse.has("pictureUrlString")) {
					customJSON.put("pictureUrlString", jsonParse.opt("pictureUrlString"));
				}
				if (jsonParse.has("note")) {
					// The stored note is already the formatted price, or "" when it is not a whole
					// number.
					customJSON.put("note", getProductPrice(jsonParse.optString("note")));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		LogUtil.d(TAG, "getProductValue::" + customJSON);
		return customJSON;
	}


	@Override
	public void bindContentView(final IMMessage message, Context context) {
		// The attachment is read from the holder's own message field, not from the message
		// parameter.
		this.progressBar.setVisibility(View.GONE);
		QiyuCustomProductAttachment attachment = (QiyuCustomProductAttachment) this.message.getAttachment();
		LogUtil.d(TAG, "bindContentView, message.uuid: " + this.message.getUuid());

		String customProductString = attachment.getCustomProductString();

		// Returning here leaves every view and the card's click listener as an earlier bind set
		// them.
		if (customProductString == null || customProductString.isEmpty()) {
			return;
		}

		final JSONObject customProduction = getProductValue(customProductString);
		if (customProduction.has("name")) {
			tvTitle.setText(customProduction.optString("name"));
		}

		if (customProduction.has("spuName")) {
			String desc = customProduction.optString("spuName");
			LogUtil.d(TAG, "desc:" + desc);
			tvDesc.setText(desc);
		}
		if (customProduction.has("pictureUrlString")) {
			LogUtil.d(TAG, "productionImage:" + customProduction.optString("pictureUrlString"));
			Glide.with(context).load(customProduction.optString("pictureUrlString")).into(ivMainPic);
		}
		if (customProduction.has("note")) {
			tvPrice.setText(customProduction.optString("note"));
		}
		if (customProduction.has("pagePath")) {
			final String pagePath = customProduction.optString("pagePath");
			try {
				// Cards whose path contains lazyproductDetail are not clickable. The listener is
				// removed so that one set by an earlier bind on the same views does not remain.
				if (pagePath.contains("lazyproductDetail") ) {
					if (tvTitle.getParent() != null) {
						((View)tvTitle.getParent()).setOnClickListener(null);
					}
					return;
				}
				if (tvTitle.getParent() != null) {
					((View)tvTitle.getParent()).setOnClickListener(v -> {
						LogUtil.d(TAG, "Card clicked");

						Intent intent = new Intent(context, CommonCordovaActivity.class);
						// The path becomes the hash route of a fixed home page, passed as the url
						// extra to the Cordova activity.
						intent.putExtra("url", "external://feature/homePage/homePage.html#/" + pagePath);
						context.startActivity(intent);
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (tvTitle.getParent() != null) {
			((View)tvTitle.getParent()).setOnClickListener(null);
		}

	}

	@Override
	public void inflateFindView() {
		ivMainPic = (ImageView) findViewById(R.id.qiyu_production_image);
		tvTitle = (TextView) findViewById(R.id.qiyu_production_title);
		tvDesc = (TextView) findViewById(R.id.qiyu_production_desc);
		tvPrice = (TextView) findViewById(R.id.qiyu_production_price);
	}

	@Override
	public int getViewHolderResId() {
		return R.layout.qiyu_custom_production_view;
	}

	@Override
	protected int rightBackground() {
		return R.drawable.qiyu_card_item_right_selector;
	}

}
