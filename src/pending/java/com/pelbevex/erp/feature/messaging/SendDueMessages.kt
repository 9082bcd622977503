/*
 * Sends a batch of due messages through the phone queue, the server queue or manual sharing,
 * depending on the settings "mode", which counts as "api" when absent. The outcome is reported
 * through the shared message state, and a server success also reloads the log and queue.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONArray
import org.json.JSONObject

// "device" queues on the phone, "api"/"sender" queues on the server, anything else shares the first message by hand.
private suspend fun sendDueMessages(
    context:Context,tenant:String,company:String,list:List<DueMessage>,settings:androidx.compose.runtime.MutableState<JSONObject>,deviceQueue:androidx.compose.runtime.MutableState<List<JSONObject>>,message:androidx.compose.runtime.MutableState<String>,graph:AppGraph,log:androidx.compose.runtime.MutableState<List<JSONObject>>,queue:androidx.compose.runtime.MutableState<List<JSONObject>>
){
    // The tenant, company and settings are remembered before enqueueing. The device queue state is
    // then reread from DeviceQueue, so the UI shows the whole stored queue and not only this
    // batch.
    if(settings.value.optString("mode","api")=="device"){DeviceQueue.remember(context,tenant,company,settings.value);val accepted=DeviceQueue.enqueue(context,list).first;deviceQueue.value=DeviceQueue.queue(context);message.value="أُضيفت $accepted رسالة إلى قائمة الجوال؛ اضغط «ابدأ الإرسال».";return}
    // The "key" field of each message is overwritten before the post. On success the accepted
    // count comes from the response body, and any failure is shown through serverMessage.
    if(settings.value.optString("mode","api") in setOf("api","sender")){val r=runCatching{val body=JSONObject().put("messages",JSONArray(list.map{it.toJson().put("key","")}));graph.apiClient.post("/api/v1/messaging/queue",body).body};if(r.isSuccess){val b=r.getOrNull() as JSONObject;message.value="أُضيفت ${b.optInt("accepted")} رسالة إلى قائمة الإرسال.";loadLog(graph,log,queue)};r.exceptionOrNull()?.let{message.value=serverMessage(it)};return}
    // Only the first message is shared. An empty list shares nothing but still sets the notice.
    list.firstOrNull()?.let{share(context,settings.value,it)};message.value="المشاركة اليدوية ترسل رسالة واحدة في كل مرة؛ استخدم الإرسال التلقائي للرسائل الجماعية."
}
