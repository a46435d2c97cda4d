/*
 * Empty subclass of the JPush JCommonService that inherits all of its behavior.
 */
package com.quadelin.service;

import cn.jpush.android.service.JCommonService;

public class JPushUserService extends JCommonService {
}
