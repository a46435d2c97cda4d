/*
 * Tracks locally saved orders until the server gives a final answer about them. checkOrder loads
 * the stored orders with status 0 on a worker thread and hands the first one to an
 * OrderTaskProcessor, whose Timer polls a report endpoint every 20 seconds for a limited number of
 * rounds. When a poll gets a final answer or the rounds run out, the processor posts a completion
 * message to taskHandler, which starts a processor for the next list entry, so orders are polled
 * one at a time in list order. isTaskRunning covers the whole pass and stops checkOrder from
 * starting a second one, while saveOrder, updateOrder and deleteOrder wrap the order DAO and only
 * log failures.
 */
package com.quadelin.talkingdata;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.event.AdvEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OrderTrackHelper{

    /**
     * Reassigned only by checkOrder after it has claimed isTaskRunning, so a running pass keeps
     * walking the same list.
     */
    private List<Order> mOrderList;
    /**
     * True from the moment a pass is claimed until the handler finishes the last order or the
     * loaded list turns out empty.
     */
    private boolean isTaskRunning =false;
    private static volatile OrderTrackHelper instance;
    private String userToken="";
    public OrderTrackHelper()
    {

    }
    /**
     * Creates the shared helper on first use; every call replaces the token, and polls read it as
     * each request is built, so queued polls send the newest token.
     */
    public static synchronized OrderTrackHelper getInstance(String token)
    {
        if(instance==null)
        {
            instance=new OrderTrackHelper();
        }
        instance.setUserToken(token);
        return instance;

    }
    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
    /**
     * Handles messages on the looper of the thread that constructed the helper, so later orders
     * are started there rather than on timer or network threads. Example: with three pending
     * orders, index 0 completing starts index 1, index 1 starts index 2, and index 2 completing
     * clears isTaskRunning.
     */
    Handler taskHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what==MSG_TASK_COMPLETED)
            {
                OrderTaskKey key=(OrderTaskKey)msg.obj;
                LogUtil.d("index:"+key.getIndex()+"  orderId:"+key.getOrderId()+" task completed!");
                if(key.getIndex()<mOrderList.size()-1)
                {
                    // Later orders use the three-argument startTask, so they get the default 15
                    // rounds and no initial delay, whatever checkOrder was given.
                    int index=key.getIndex()+1;
                    //开始下一个订单的任务
                    startTask(index,mOrderList.get(index).getOrderId(),mOrderList.get(index).getUserId(),false);
                }
                else
                {
                    //任务队列结束
                    isTaskRunning=false;
                }

            }

        }
    };
    public final int MSG_TASK_COMPLETED=100;
    /**
     * Starts polling one order; setting isTaskRunning here also covers callers that start a task
     * directly instead of through checkOrder.
     */
    public void startTask(int index, String orderId,String userId, boolean flag)
    {
        OrderTaskProcessor processor=new OrderTaskProcessor(index,orderId,userId);
        processor.startTask(flag);
        if(!isTaskRunning)
        {
            isTaskRunning=true;
        }
    }
    /**
     * Same as above but with a caller-chosen number of rounds; checkOrder uses it for the first
     * order only.
     */
    public void startTask(int index, String orderId,String userId,int timeLeft, boolean flag)
    {

        OrderTaskProcessor processor=new OrderTaskProcessor(index,orderId,userId,timeLeft);
        processor.startTask(flag);
        if(!isTaskRunning)
        {
            isTaskRunning=true;
        }
    }
    /**
     * Stores the order as unfinished (updateCompleted 0, available 1) with the current time as its
     * start; 0 is the status checkOrder later asks getOrderByStatus for. The insert runs on the
     * caller's thread.
     */
    public void saveOrder(String orderId,String userId)
    {
        try {
            Order order=new Order();
            order.setOrderId(orderId);
            order.setStartTime(System.currentTimeMillis());
            order.setUpdateCompleted(0);
            order.setAvailable(1);
            order.setUserId(userId);
            AppDatabase.getInstance(MyApplication.getAppContext()).orderDao().insert(order);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.d("插入数据失败:"+e.getMessage());
        }

    }
    public void deleteOrder(String orderId)
    {
        try {

            AppDatabase.getInstance(MyApplication.getAppContext()).orderDao().deleteOrderById(orderId);
            LogUtil.d("删除一条订单数据成功");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.d("删除数据失败:"+e.getMessage());
        }
    }
    /**
     * Stores the final value from a poll (1 or -1 in this file) with the current time as the end
     * time.
     */
    public void updateOrder(String order_id,int completed)
    {
        try {
            long endTime=System.currentTimeMillis();
            AppDatabase.getInstance(MyApplication.getAppContext()).orderDao().updateCompleted(order_id,completed,endTime);
            LogUtil.d("更新一条订单数据成功");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.d("更新数据失败:"+e.getMessage());
        }
    }
    /**
     * Starts a polling pass unless the application's network limit flag is set or a pass is
     * already running; flag true delays the first order's first request by 60 seconds.
     */
    public void checkOrder(int timeLeft,boolean flag)
    {
        if (MyApplication.getApplication().getIsNetImprove()){
            LogUtil.d("checkOrder接口限流");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"checkOrder接口限流");
            return;
        }
        if(isTaskRunning)
        {
            LogUtil.d("正在执行任务");
            return;
        }
        // Claimed before the worker thread starts, so a second call made while the query runs
        // returns at the running check.
        isTaskRunning=true;
        LogUtil.d("checkOrder:"+(flag ? "1分钟后开始轮询接口":"启动轮询接口"));
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,(!flag) ? "启动轮询接口" : "1分钟后开始轮询接口");
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                mOrderList=AppDatabase.getInstance(MyApplication.getAppContext()).orderDao().getOrderByStatus(0);
                // With no pending orders, isTaskRunning is set back to false.
                if(mOrderList.isEmpty())
                {
                    isTaskRunning=false;
                    return;
                }
                // Only the first order gets timeLeft and flag; the handler chains the rest.
                startTask(0,mOrderList.get(0).getOrderId(),mOrderList.get(0).getUserId(),timeLeft,flag);

            }
        };
        Thread thread=new Thread(runnable);
        thread.start();
    }
    /**
     * Polls one order on its own Timer until a final answer arrives or timeLeft rounds have run,
     * then reports completion once.
     */
    public class OrderTaskProcessor{
        private Timer timer=new Timer();
        /**
         * Default of 15 rounds when no count is passed; with no delay the last request goes out at
         * 14 × 20 s = 280 s.
         */
        private int timeLeft=15;
        private String taskId="";
        private int orderIndex=0;
        private String userId = "";
        private final long periodTime=20000;
        /**
         * Guards taskComplete, which both the timer thread and the network callback can reach.
         */
        private boolean completed=false;

        /**
         * A round is counted per request sent, whatever the response; a starting timeLeft of 0 or
         * less never reaches zero here, so only a final server answer ends that task.
         */
        TimerTask pollTask=new TimerTask() {
            @Override
            public void run() {
                LogUtil.d("task run "+timeLeft+"  times!");
                requestOrderStatus(taskId,userId);
                timeLeft--;
                if(timeLeft==0)
                {
                    taskComplete();
                }

            }
        };
        /**
         * Call once per processor, since a TimerTask cannot be scheduled twice.
         */
        public void startTask(boolean flag)
        {
            long delay=0;
            if(flag)
            {
                //延迟1分钟后在开始执行轮询
                delay=60000L;
            }
            timer.schedule(pollTask,delay,periodTime);
        }
        private void requestOrderStatus(String order_id,String userId)
        {
            String url = NetUtils.getHost() + "/imapptoc/pay/orderNo/report?orderNo=" + order_id;
            String path = "/imapptoc/pay/orderNo/report?orderNo=" + order_id;
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            headerMap.put("Accept", "application/json");
            // The header uses the helper's shared token. The order's userId goes only to the
            // first-pay event.
            headerMap.put("token", getUserToken());
            NetworkUtil.Companion.getInstance().doHttpGet(url, path, 5000L, headerMap, null, new OnNetworkResponse() {

                @Override
                public void OnNetworkSuccess(@NonNull String responseString) {
                    LogUtil.d("OnNetworkSuccess:"+responseString);
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Only status 1 is acted on; any other status or a failed request leaves
                        // the timer polling until the rounds run out.
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // A missing msg, or one optString gives back as the text "null", is
                            // only logged; otherwise msg holds a nested JSON string whose
                            // firstOrder 1 fires the first-pay event.
                            if(!jsonObject.has("msg")||jsonObject.optString("msg")==null||jsonObject.optString("msg").equals("null")){
                                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"支付状态不含有msg");
                            }
                            else {
                                JSONObject msgObject = new JSONObject(jsonObject.optString("msg"));
                                int firstOrder = msgObject.optInt("firstOrder");
                                if (firstOrder == 1) {
                                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "首次支付成功");
                                    AdvEventUtil.getInstance().postFirstPayEvent(userId);
                                }
                            }
                            // getInt throws if data is absent and the JSONException is only
                            // printed, so that response is ignored. data 1 and -1 are final: each
                            // is stored via updateOrder and ends the task; other values keep
                            // polling.
                            int data=jsonObject.getInt("data");
                            if(data==1)
                            {
                                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"订单："+order_id+"上报成功");
                                //update data
                                new Thread(){

                                    @Override
                                    public void run() {
                                        updateOrder(order_id,1);
                                    }
                                }.start();
                                taskComplete();
                            }
                            else if(data==-1)
                            {
                                //update data
                                new Thread(){

                                    @Override
                                    public void run() {
                                        updateOrder(order_id,-1);
                                    }
                                }.start();
                                taskComplete();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnNetworkFail(@NonNull String errorString) {
                    LogUtil.d("OnNetworkFail:"+errorString);
                }

                @Override
                public void OnNetworkServerError() {
                    LogUtil.d("OnNetworkServerError");
                }
            });
        }
        public void taskComplete()
        {
            // Check and set happen under the lock so only the first caller cancels the timer and
            // posts a message.
            synchronized (this) {
                if (completed) {
                    return;
                }
                completed = true;
            }
            // Cancelling from inside the timer's own task is allowed and stops further rounds.
            timer.cancel();
            // The index in the key tells the handler which list entry comes next.
            OrderTaskKey key=new OrderTaskKey(orderIndex,taskId);
            Message msg=new Message();
            msg.obj=key;
            msg.what=MSG_TASK_COMPLETED;
            taskHandler.sendMessage(msg);
        }
        public OrderTaskProcessor(int index, String orderId,String userId)
        {
            taskId=orderId;
            orderIndex=index;
            this.userId=userId;
        }
        public OrderTaskProcessor(int index, String orderId,String userId,int timeLeft)
        {
            taskId=orderId;
            orderIndex=index;
            this.userId=userId;
            this.timeLeft=timeLeft;
        }
    }

}
