/*
 * Watches connectivity broadcasts and tracks the transition between a lost network and one that
 * NetUtils.isMobileEnable reports as enabled. On recovery it reloads the current activity, calls
 * noticeNetworkStatusToRN(1) when that activity is MainActivity, recreates FlashActivity, and may
 * start a pre-login. On loss it shows a toast, clears the global availability and updating flags,
 * and uploads a disconnect log with the last saved location. The field newworkAvailable remembers
 * the previous state, and the global MyApplication.IS_NETWORK_AVAILABLE flag, which other code
 * shares, makes the recovery log and pre-login run once per outage.
 */
package com.quadelin.shiji.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.ArrayMap

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper
import com.quadelin.shiji.BaseCordovaActivity
import com.quadelin.shiji.FlashActivity
import com.quadelin.shiji.MainActivity
import com.quadelin.shiji.MyApplication
import com.quadelin.shiji.location.module.LocationInfo
import com.quadelin.utils.LogUtil
import com.quadelin.utils.NetUtils
import com.quadelin.utils.ToastUtil
import com.rich.oauth.core.RichAuth

import org.json.JSONObject

class NetBroadcastReceiver:BroadcastReceiver(){
    /**
     * A field, so it keeps the last activity it was assigned across broadcasts. If the cast below
     * throws, it still holds the value from an earlier broadcast, and the token read later uses
     * that value.
     */
    var activity:BaseCordovaActivity?=null
    /**
     * -1 before any broadcast, 0 after a loss, 1 after an enabled broadcast. Because recovery work
     * checks for 0, the very first broadcast after registration never triggers a reload.
     */
    var newworkAvailable = -1
    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.d("NetBroadcastReceiver changed")
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the connectivity action is handled; any other action leaves the when without
        // effect.
        when(intent.action!!){
            ConnectivityManager.CONNECTIVITY_ACTION->
            {
                if(NetUtils.isMobileEnable(context)){
                    if(newworkAvailable==0){
                        if(MyApplication.getApplication().crtActivity!=null) {
                            try {
                                // If the current activity is not a BaseCordovaActivity, the cast
                                // throws and the empty catch skips the reload, the MainActivity
                                // notice and the FlashActivity recreate together.
                                activity = MyApplication.getApplication().crtActivity as BaseCordovaActivity
                                activity!!.reload()
                                if(MyApplication.getApplication().crtActivity is MainActivity){
                                    activity = MyApplication.getApplication().crtActivity as MainActivity
                                        (activity as MainActivity).noticeNetworkStatusToRN(1)
                                }
                                if(MyApplication.getApplication().crtActivity is FlashActivity){
                                    activity = (MyApplication.getApplication().crtActivity as FlashActivity)
                                    LogUtil.d("onReceive enterToApp")
                                    activity!!.recreate()
                                }
                            }catch (e:Exception){
                            }
                        }
                        // The loss branch clears this flag, so the recovery log and pre-login
                        // check run only on the first enabled broadcast after a loss.
                        if(!MyApplication.IS_NETWORK_AVAILABLE){
                            MyApplication.IS_NETWORK_AVAILABLE = true
                            AliyunLogHelper.logInstance.asyncUploadLog(1,"网络恢复!")
                            if(activity!=null){
                                val ssotoken: String =  activity!!.getCordovaData("token")
                                val state = NetUtils.getMobileDataState(MyApplication.getAppContext())
                                // The pre-login path continues only when getMobileDataState
                                // returns 0.
                                if(state == 0){
                                    LogUtil.d("用户蜂窝网络开启2")
                                    // Pre-login starts only when no token is stored and both
                                    // application pre-login flags are false. delscrip runs before
                                    // tencentPreLogin is invoked on the current activity.
                                    if(TextUtils.isEmpty(ssotoken)&&!MyApplication.getApplication().isTencentPreLogin&&!MyApplication.getApplication().isMainPageShowTencent){
                                        RichAuth.getInstance().delscrip(MyApplication.getAppContext())
                                        MyApplication.getApplication().tencentPreLogin(MyApplication.getApplication().crtActivity,null,true)
                                    }
                                }
                            }
                        }

                    }
                    // This is set even when no recovery work ran, for example on the first
                    // broadcast.
                    newworkAvailable = 1
                }else{
                    ToastUtil.show("网络未连接!")
                    // Records the loss so the next enabled broadcast takes the recovery path.
                    newworkAvailable = 0
                    MyApplication.IS_NETWORK_AVAILABLE = false
                    // Any update in progress is marked as stopped when the network drops.
                    if (MyApplication.getApplication().isUpdating)
                        MyApplication.getApplication().isUpdating = false
                    var localinfo = LocationInfo.restoreFromLocal(context)
                    var map = ArrayMap<String,String>()
                    var sb = StringBuffer()
                    try {
                        // If a location field is missing, this throws. The catch then skips the
                        // disconnect upload entirely.
                        LogUtil.d("crtActivity----------"+MyApplication.getApplication().crtActivity?.javaClass?.simpleName)
                        // Coordinates are stored as a JSON string, and the address joins four
                        // saved fields with no separators, so "A", "B", "C", "D" become "ABCD".
                        var sbjobj = JSONObject()
                        sbjobj.put("Lat",localinfo.getString("latitude"))
                        sbjobj.put("Long",localinfo.getString("longitude"))
                        sb.append(localinfo.getString("country")).
                                append(localinfo.getString("province")).
                                append(localinfo.getString("city")).
                                append(localinfo.getString("area"))
                        map.put("经纬度",sbjobj.toString())
                        map.put("地址",sb.toString())
                        map.put("msg","网络断开!")
                        // Disconnect entries use log type 2, separate from the 1, 3 and 4 used by
                        // MyNetworkCallback.
                        AliyunLogHelper.logInstance.asyncUploadLog(2,map)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
                LogUtil.d("NetBroadcastReceiver changed: isavailable:"+MyApplication.IS_NETWORK_AVAILABLE)
            }
        }
    }
}
