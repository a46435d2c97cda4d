/*
 * Renders an order summary card in the chat message list from a QiyuCustomOrderAttachment. After
 * inflateFindView looks up four views, bindContentView reads the attachment's JSON string and
 * flattens it through getOrderValue. It fills in the order number, cover image, price with a
 * currency symbol and order date, clearing each view whose key is missing. When pagePath is
 * present, tapping the card opens CommonCordovaActivity with a URL built from it.
 */
package com.quadelin.unicorn.custom;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.R;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.customization.msg_list.baseviewholder.UnicornMessageViewHolder;

import java.text.NumberFormat;

import org.json.JSONObject;

public class QiyuCustomOrderHolder extends UnicornMessageViewHolder {
    private static final String TAG = "QiyuCustomOrderHolder";

    private ImageView ivMainPic;
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvPrice;


    /**
     * Flattens the payload into one level. saleOrderNo, spuCoverImg and saleOrderPayFee come from
     * the nested orderItem object, and the other four keys come from the top level, all as
     * strings. Null, empty or unparsable input gives an empty object. If orderItem is present but
     * is not an object, optJSONObject returns null and the resulting exception is caught, so the
     * top-level keys are left out too.
     */
    public static JSONObject getOrderValue(String JsonString) {
        JSONObject value = new JSONObject();
        LogUtil.d(TAG, "objectStr:" + JsonString);
        if (JsonString != null && !JsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(JsonString);

                if (object.has("orderItem")) {
                    JSONObject orderItem = object.optJSONObject("orderItem");
                    if (orderItem.has("saleOrderNo")) {
                        value.put("saleOrderNo", orderItem.optString("saleOrderNo"));
                    }

                    if (orderItem.has("spuCoverImg")) {
                        orderItem.optString("spuCoverImg");
                        value.put("spuCoverImg", orderItem.optString("spuCoverImg"));
                    }

                    if (orderItem.has("saleOrderPayFee")) {
                        value.put("saleOrderPayFee", orderItem.optString("saleOrderPayFee"));
                    }
                }

                if (object.has("currency")) {
                    value.put("currency", object.optString("currency"));
                }

                if (object.has("moCreateTime")) {
                    value.put("moCreateTime", object.optString("moCreateTime"));
                }

                if (object.has("orderNo")) {
                    value.put("orderNo", object.optString("orderNo"));
                }

                if (object.has("pagePath")) {
                    value.put("pagePath", object.optString("pagePath"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "getOrderValue:" + value);
        return value;
    }

    @Override
    public void bindContentView(IMMessage message, Context context) {
        progressBar.setVisibility(View.GONE);
        // The cast requires this holder to be registered for QiyuCustomOrderAttachment, and it
        // sits outside the try block.
        QiyuCustomOrderAttachment attachment = (QiyuCustomOrderAttachment) this.message.getAttachment();
        LogUtil.d(TAG, "bindContentView, message.uuid: " + this.message.getUuid());
        String jsonStr = attachment.getCustomProductString();
        // With an empty or null payload the method only logs, and no view is touched.
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject value = getOrderValue(jsonStr);
                // Starts empty, which later selects the default ¥ symbol.
                String currency = "";
                if (value.has("currency")) {
                    currency = value.optString("currency");
                }
                // Each view is either set or cleared on every bind, because the same holder views
                // can show a different message later.
                if (value.has("saleOrderNo")) {
                    tvTitle.setText("订单号: " + value.optString("saleOrderNo"));
                } else {
                    tvTitle.setText("");
                }

                if (value.has("spuCoverImg")) {
                    Glide.with(context).load(value.optString("spuCoverImg")).into(ivMainPic);
                } else {
                    Glide.with(context).clear(ivMainPic);
                }

                if (value.has("saleOrderPayFee")) {
                    // saleOrderPayFee must be a number, such as "12345" or "12.5". Text that is
                    // not a number throws and is caught, which skips the date and the link. With
                    // grouping, 12345 becomes "12,345" in locales that use commas.
                    double price = Double.parseDouble(value.optString("saleOrderPayFee"));
                    // The format follows the device's default locale and keeps at most three
                    // fraction digits by default, so 12.34567 shows as 12.346.
                    NumberFormat numberInstance = NumberFormat.getNumberInstance();
                    numberInstance.setGroupingUsed(true);
                    // Only HKD switches the symbol to HK$. CNY, an empty value and any other code,
                    // such as USD, all show ¥.
                    String currencySymbol = "¥";
                    if (!currency.equals("CNY")) {
                        if (currency.equals("HKD")) {
                            currencySymbol = "HK$";
                        }
                    }
                    String priceStr = numberInstance.format(price);
                    tvPrice.setText("订单金额: " + currencySymbol + priceStr);
                } else {
                    tvPrice.setText("");
                }

                if (value.has("moCreateTime")) {
                    String createTime = value.optString("moCreateTime");
                    // moCreateTime must parse as a long. A failure here is not caught locally, so
                    // it ends the bind before the click listener is updated.
                    String orderCreateTime = DateUtils.convertStamptoDate2(Long.parseLong(createTime));
                    tvDesc.setText("订单日期: " + orderCreateTime);
                } else {
                    tvDesc.setText("");
                }

                // The click target is the title's parent view, and nothing is set if the title has
                // no parent. When pagePath is absent, the listener is removed so that a reused
                // view does not open an earlier card's page.
                if (value.has("pagePath")) {
                    final String pagePath = value.optString("pagePath");
                    if (tvTitle.getParent() != null) {
                        ((View) tvTitle.getParent()).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogUtil.d(TAG, "Card clicked");
                                Intent intent = new Intent(context, CommonCordovaActivity.class);
                                intent.putExtra("url", "external://feature/homePage/homePage.html#/" + pagePath);
                                context.startActivity(intent);
                            }
                        });
                    }
                } else if (tvTitle.getParent() != null) {
                    ((View) tvTitle.getParent()).setOnClickListener(null);
                }
            } catch (Exception e) {
                // A price or date that fails to parse lands here and leaves the later views as a
                // previous bind left them.
                LogUtil.d(TAG, "----------------aaaa22---------:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            LogUtil.d(TAG, "------bbbb22-------");
        }
    }

    @Override
    public void inflateFindView() {

        // Every ID must exist in qiyu_custom_order_view. A missing one leaves its field null, and
        // bindContentView then fails when it reaches that view.
        ivMainPic = findViewById(R.id.qiyu_card_main_image);
        tvTitle = findViewById(R.id.qiyu_card_main_title);
        tvDesc = findViewById(R.id.qiyu_card_main_desc);
        tvPrice = findViewById(R.id.qiyu_card_main_price);
    }

    @Override
    public int getViewHolderResId() {
        return R.layout.qiyu_custom_order_view;
    }

    @Override
    protected int rightBackground() {
        return R.drawable.qiyu_card_item_right_selector;
    }
}
