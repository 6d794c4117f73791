/*
 * An empty subclass of the push SDK's JCommonService with no overrides.
 */
package com.cyrator.bot

import cn.jpush.android.service.JCommonService

class CyratorPushService : JCommonService()
