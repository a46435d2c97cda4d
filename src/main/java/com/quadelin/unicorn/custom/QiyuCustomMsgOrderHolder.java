/*
 * Renders an order card with two reply buttons in the chat message list from a
 * QiyuCustomMsgOrderAttachment. inflateFindView looks up the views in the layout from
 * getViewHolderResId. bindContentView then reads the attachment's JSON string, copies the known
 * keys through getOrderValue and fills each view, clearing any view whose key is missing. Clicking
 * the card opens CommonCordovaActivity with a URL built from pagePath. Clicking either button
 * sends that button's label as a chat message, records the message uuid in shared preferences and
 * disables both buttons, and initButtonsEnabled restores that state on later binds.
 */
package com.quadelin.unicorn.custom;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.R;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.customization.msg_list.baseviewholder.UnicornMessageViewHolder;

import org.json.JSONObject;

public class QiyuCustomMsgOrderHolder extends UnicornMessageViewHolder {

    private static final String TAG = "QiyuCustomMsgOrderHolder";

    private TextView tvTitle;
    private ImageView ivImg;
    private TextView tvBrandName;
    private TextView tvSpuName;
    private TextView tvSaleOrderNo;
    private TextView tvOrderCreateTime;

    /**
     * Both reply buttons are always enabled or disabled together through setButtonsEnabled.
     */
    private Button wrongMsgBtn;
    private Button rightMsgBtn;


    /**
     * Copies only the seven known keys into a new object, each as a string through optString, so a
     * number 1234 becomes "1234" and any other key is dropped. Null, empty or unparsable input
     * gives an empty object rather than an exception.
     */
    public static JSONObject getOrderValue(String JsonString) {
        JSONObject value = new JSONObject();
        LogUtil.d(TAG, "objectStr:" + JsonString);
        if (JsonString != null && !JsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(JsonString);

                if (object.has("cardTitle")) {
                    value.put("cardTitle", object.optString("cardTitle"));
                }

                if (object.has("spuCoverImg")) {
                    value.put("spuCoverImg", object.optString("spuCoverImg"));
                }

                if (object.has("brandName")) {
                    value.put("brandName", object.optString("brandName"));
                }

                if (object.has("spuName")) {
                    value.put("spuName", object.optString("spuName"));
                }

                if (object.has("saleOrderNo")) {
                    value.put("saleOrderNo", object.optString("saleOrderNo"));
                }

                if (object.has("soCreateTime")) {
                    value.put("soCreateTime", object.optString("soCreateTime"));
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

    /**
     * The buttons are enabled only when no click is recorded for this uuid, so a card that has
     * already been answered stays greyed out when it is bound again.
     */
    private void initButtonsEnabled(String messageId) {
        boolean alreadyClicked = ShareprefrenceHelper.getUnicornCustomMsgOrderMsgBtnClicked(messageId);
        setButtonsEnabled(!alreadyClicked);
    }

    /**
     * Disabled buttons are drawn at half opacity as well as ignoring taps.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            wrongMsgBtn.setEnabled(true);
            wrongMsgBtn.setAlpha(1.0F);
            rightMsgBtn.setEnabled(true);
            rightMsgBtn.setAlpha(1.0F);
        } else {
            wrongMsgBtn.setEnabled(false);
            wrongMsgBtn.setAlpha(0.5F);
            rightMsgBtn.setEnabled(false);
            rightMsgBtn.setAlpha(0.5F);
        }
    }

    /**
     * Reads the attachment and uuid from this.message, not from the message parameter. The cast
     * requires this holder to be registered for QiyuCustomMsgOrderAttachment, and it sits outside
     * the try block.
     */
    @Override
    public void bindContentView(IMMessage message, Context context) {
        progressBar.setVisibility(View.GONE);
        QiyuCustomMsgOrderAttachment attachment = (QiyuCustomMsgOrderAttachment) this.message.getAttachment();
        LogUtil.d(TAG, "bindContentView, message.uuid: " + this.message.getUuid());
        String jsonStr = attachment.getCustomProductString();
        // With an empty or null payload the method only logs, and no view is touched.
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject value = getOrderValue(jsonStr);
                // Each view is either set or cleared on every bind, because the same holder views
                // can show a different message later.
                if (value.has("cardTitle")) {
                    tvTitle.setText(value.optString("cardTitle"));
                } else {
                    tvTitle.setText("");
                }

                if (value.has("spuCoverImg")) {
                    Glide.with(context).load(value.optString("spuCoverImg")).into(ivImg);
                } else {
                    // Clearing cancels any pending load into this image view and removes the
                    // earlier picture.
                    Glide.with(context).clear(ivImg);
                }

                if (value.has("brandName")) {
                    tvBrandName.setText(value.optString("brandName"));
                } else {
                    tvBrandName.setText("");
                }

                if (value.has("spuName")) {
                    tvSpuName.setText(value.optString("spuName"));
                } else {
                    tvSpuName.setText("");
                }

                if (value.has("saleOrderNo")) {
                    tvSaleOrderNo.setText("订单编号：" + value.optString("saleOrderNo"));
                } else {
                    tvSaleOrderNo.setText("");
                }

                if (value.has("soCreateTime")) {
                    // soCreateTime must parse as a long. A non-numeric value is skipped so the
                    // card link and the buttons are still bound.
                    try {
                        // An empty value or one with decimals, such as "1.5", also throws
                        // NumberFormatException here, and the date view is then cleared.
                        String orderCreateTime = DateUtils.convertStamptoDate(Long.parseLong(value.optString("soCreateTime")), "yyyy-MM-dd HH:mm:ss");
                        tvOrderCreateTime.setText("订单日期：" + orderCreateTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        tvOrderCreateTime.setText("");
                    }
                } else {
                    tvOrderCreateTime.setText("");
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

                // The per-uuid enabled state is restored before the listeners are attached, since
                // the same buttons serve whichever message the holder is showing.
                initButtonsEnabled(this.message.getUuid());
                wrongMsgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.d(TAG, "send msg " + wrongMsgBtn.getText());
                        // The button's own label is the chat text, so changing the label in the
                        // layout changes the message that is sent.
                        UnicornHelper.getInstance().sendTextMessage(wrongMsgBtn.getText().toString());
                        // this.message is read at click time, so the uuid recorded belongs to the
                        // message currently shown. The stored value is the click time in
                        // milliseconds.
                        ShareprefrenceHelper.setUnicornCustomMsgOrderMsgBtnClicked(QiyuCustomMsgOrderHolder.this.message.getUuid(), System.currentTimeMillis());
                        // Disabling the buttons after recording the click stops the same card from
                        // sending a second reply.
                        setButtonsEnabled(false);
                    }
                });
                rightMsgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.d(TAG, "send msg " + rightMsgBtn.getText());
                        // Follows the same flow as the other button, using this button's label as
                        // the text.
                        UnicornHelper.getInstance().sendTextMessage(rightMsgBtn.getText().toString());
                        ShareprefrenceHelper.setUnicornCustomMsgOrderMsgBtnClicked(QiyuCustomMsgOrderHolder.this.message.getUuid(), System.currentTimeMillis());
                        setButtonsEnabled(false);
                    }
                });
            } catch (Exception e) {
                // Any other failure, such as a view that is null, is logged here, and the
                // remaining bind steps are skipped.
                LogUtil.d(TAG, "----------------aaaa22---------:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            LogUtil.d(TAG, "------bbbb22-------");
        }
    }

    @Override
    public void inflateFindView() {
        // Every ID must exist in qiyu_custom_msg_order_view. A missing one leaves its field null,
        // and bindContentView then fails when it reaches that view.
        tvTitle = findViewById(R.id.msg_order_title);
        ivImg = findViewById(R.id.msg_order_image);
        tvBrandName = findViewById(R.id.msg_order_brand_name);
        tvSpuName = findViewById(R.id.msg_order_spu_name);
        tvSaleOrderNo = findViewById(R.id.msg_order_sale_order_no);
        tvOrderCreateTime = findViewById(R.id.msg_order_create_time);
        wrongMsgBtn = findViewById(R.id.msg_order_wrong_button);
        rightMsgBtn = findViewById(R.id.msg_order_right_button);
    }

    @Override
    public int getViewHolderResId() {
        return R.layout.qiyu_custom_msg_order_view;
    }

    @Override
    protected int leftBackground() {
        return R.drawable.qiyu_msg_item_left_selector;
    }
}
