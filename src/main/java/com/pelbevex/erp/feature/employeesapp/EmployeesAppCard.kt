/*
 * Checks employee cards on an admin phone and shows the outcome with the employee's photo and
 * today's attendance. The token comes either from the employee's phone over NFC, using an ISO-DEP
 * SELECT by CardAid, or from a camera scan. Both paths go through verify, which posts the token
 * and stores the server's JSON in result. It then bumps refresh, which reloads the check log and
 * the pending mobile requests. Approving or rejecting a request goes through decide. The
 * confirmation dialog hands the last result to reissueCard, and NFC reader mode stays on only
 * while this composable is in the composition.
 */
package com.pelbevex.erp.feature.employeesapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.supply.BarcodeCameraDialog
import com.pelbevex.erp.ui.theme.toned
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** AID تطبيق بطاقة الموظف. */
val CardAid = byteArrayOf(0xF0.toByte(), 0x41, 0x55, 0x54, 0x53, 0x42, 0x49)

/**
 * Walks down the ContextWrapper chain through baseContext until it finds an Activity. It returns
 * null when the chain ends at a context that is not a wrapper, such as the application context,
 * and reader mode is then never enabled.
 */
private fun Context.activity(): Activity? {
    var c: Context? = this
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}

/**
 * "بطاقات" — يتحقق من بطاقة الموظف عبر **NFC** (تطبيق الموظف) أو **مسح رمز** بطاقته، ويعرض صورة
 * الموظف والحضور اليوم، وطلبات البطاقات المعلّقة وسجلّ التحقق.
 */
@Composable
fun CardReaderAdmin(graph: AppGraph) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last verify response. Nothing here sets it back to null, so the result card stays
    // on screen until a new verify or a reissue replaces it.
    var result by remember { mutableStateOf<JSONObject?>(null) }
    // Reset to null on every successful verify before any fetch, so the previous employee's photo
    // never appears next to a new result.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // Makes verify drop overlapping requests, for example an NFC tap that arrives while a scanned
    // code is still being checked.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var confirmReissue by remember { mutableStateOf(false) }
    // Both rememberList calls take this counter as an argument. Incrementing it after decide or
    // verify is what makes the log and the request list reload.
    var refresh by remember { mutableIntStateOf(0) }
    // Only the first component of rememberList's result is used. The code below treats it as a
    // nullable list of JSONObject through orEmpty and isNullOrEmpty.
    val (checks) = rememberList(graph, "/api/v1/employees-app/cards/checks", refresh)
    // طلبات البطاقات من تطبيق الموبايل.
    val (requests) = rememberList(graph, "/api/v1/employees-app/cards/requests", refresh)
    // Null on a device without NFC. That null picks the no-NFC hint text and the muted icon tint
    // below, and skips enabling reader mode.
    val nfc = remember { NfcAdapter.getDefaultAdapter(ctx) }

    // Sends the approve or reject decision on the IO dispatcher. On success it sets a message that
    // matches the choice and bumps refresh, which drops the request from the pending list once it
    // reloads. On failure it shows serverMessage of the error. The buttons ignore the returned
    // Job.
    fun decide(id: String, approve: Boolean): Job = scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                graph.apiClient.post("/api/v1/employees-app/cards/requests/$id/decide", JSONObject().put("approve", approve))
            }
        }.onSuccess {
            message = if (approve) "صدر رمز جديد للبطاقة وتوقف السابق." else "رُفض الطلب."
            refresh++
        }.onFailure { message = serverMessage(it) }
    }

    // Entry point for both NFC and QR tokens; via records the source ("nfc" or "qr") for the
    // server.
    fun verify(token: String, via: String) {
        // A blank token returns without any message. An NFC read that failed arrives here as an
        // empty string, so it ends silently.
        if (token.isBlank() || busy) return
        busy = true
        // Clears the previous error before the new attempt, so a stale message is not left under a
        // fresh result.
        message = null
        scope.launch {
            runCatching {
                // The response body becomes result, and its fields (valid, reason, employeeNo,
                // name, photo, today, kind) drive the result card.
                graph.apiClient.post("/api/v1/employees-app/cards/verify", JSONObject().put("token", token).put("via", via)).body
            }.onSuccess { r ->
                result = r
                // Vibrates for 60 ms when valid is true and 250 ms otherwise. The vibration is
                // wrapped in runCatching, so a missing vibrator service cannot abort the rest of
                // the success path.
                photo = null
                // اهتزاز قصير للبطاقة الصالحة وأطول لغير الصالحة.
                runCatching {
                    (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                        ?.vibrate(VibrationEffect.createOneShot(if (r.optBoolean("valid")) 60L else 250L, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                // The photo is requested only when the server flags one. A failed fetch or decode
                // becomes null through the inner runCatching, so the card falls back to the name's
                // first letter and the outer onFailure is not triggered.
                if (r.optBoolean("photo")) {
                    photo = runCatching {
                        val bytes = graph.apiClient.getBytes("/api/v1/employees-app/cards/" + r.optString("employeeNo") + "/photo")
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }.getOrNull()
                }
                // Reloads the lists so the check just made appears in the log.
                refresh++
            }.onFailure { message = serverMessage(it) }
            // Runs after both onSuccess and onFailure, so busy is always cleared and the next
            // token can be verified.
            busy = false
        }
    }

    // وضع قراءة NFC: يقرأ رمز البطاقة من تطبيق الموظف ويتحقق منه.
    DisposableEffect(nfc) {
        // Reader mode needs a real Activity. If none is found, the effect enables nothing and
        // onDispose has nothing to disable.
        val act = ctx.activity()
        if (nfc != null && act != null) {
            // The tag callback does blocking I/O, then switches to Dispatchers.Main to call
            // verify, so every Compose state write happens on the main thread. The flags read
            // NFC-A and NFC-B tags, skip the NDEF check, and turn off the platform sound, leaving
            // feedback to the vibration in verify.
            nfc.enableReaderMode(act, { tag ->
                val isoDep = IsoDep.get(tag) ?: return@enableReaderMode
                // SELECT AID؛ الرد الناجح ينتهي بـ 90 00 وما قبله هو الرمز.
                val token = runCatching {
                    // Sets a 3000 ms limit on the exchange with the employee's phone.
                    isoDep.connect(); isoDep.timeout = 3000
                    // Builds a SELECT-by-name command: CLA 00, INS A4, P1 04, P2 00, then Lc set
                    // to the AID length, the AID bytes, and a trailing Le of 00. With the 7-byte
                    // CardAid the command is 13 bytes long.
                    val apdu = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, CardAid.size.toByte()) + CardAid + byteArrayOf(0)
                    val resp = try { isoDep.transceive(apdu) } finally { isoDep.close() }
                    // Requires more than two bytes, so a bare 90 00 with no token gives null. For
                    // example, a 10-byte response ending in 90 00 yields its first 8 bytes decoded
                    // as US-ASCII.
                    if (resp.size > 2 && resp[resp.size - 2] == 0x90.toByte() && resp[resp.size - 1] == 0x00.toByte())
                        String(resp.copyOfRange(0, resp.size - 2), Charsets.US_ASCII) else null
                }.getOrNull()
                // Any exception or a non-90 00 status becomes null, then an empty string, which
                // verify ignores.
                scope.launch(Dispatchers.Main) { verify(token ?: "", "nfc") }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
        }
        // Turns reader mode off when the screen leaves the composition or nfc changes. Without
        // this, reading would stay enabled on the Activity.
        onDispose { act?.let { a -> nfc?.disableReaderMode(a) } }
    }

    // FabScreen provides the list state that the LazyColumn uses. The 96 dp bottom padding lets
    // the last card scroll clear of the bottom edge.
    FabScreen { fabList ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = fabList,
            contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // طلبات الموبايل المعلّقة.
            val pending = requests.orEmpty().filter { it.optString("status") == "pending" }
            // The header and request cards appear only when at least one request has status
            // "pending".
            if (pending.isNotEmpty()) {
                item { Text("طلبات من الموبايل", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                // The "req-" prefix keeps these keys distinct from the check-log keys, which use
                // raw ids in the same LazyColumn.
                items(pending.size, key = { "req-" + pending[it].optString("id") }) { i ->
                    val q = pending[i]
                    // Kind 3 is shown as a card-confusion report. Every other kind gets its title
                    // from passKindLabel.
                    val dmg = q.optInt("kind") == 3
                    PurchaseCard {
                        if (dmg) {
                            // The name falls back from employeeName to passportHolder, then to a
                            // fixed "unknown card" text.
                            val with = q.optString("employeeName").ifBlank { q.optString("passportHolder").ifBlank { "بطاقة غير معروفة" } }
                            Text("لبس في البطاقة: $with", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("تم إبلاغ مشرف المطابقة.", color = purchaseMuted, fontSize = 13.sp)
                        } else {
                            val card = q.optString("passportHolder").ifBlank { "بطاقة غير معروفة" }
                            // When employeeName is blank, the card-holder text is shown as the
                            // employee.
                            val emp = q.optString("employeeName").ifBlank { card }
                            Text("${passKindLabel(q.optInt("kind"))} لبطاقة: $card", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("الموظف: $emp", color = purchaseMuted, fontSize = 14.sp)
                            Text("السبب: ${q.optString("reason")}", fontSize = 13.sp)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Confirm and reject send the same request id, differing only in the
                            // approve flag.
                            Button(onClick = { decide(q.optString("id"), true) }, modifier = Modifier.weight(1f)) {
                                Icon(Icons.Default.Check, null); Spacer(Modifier.width(4.dp)); Text("تأكيد")
                            }
                            OutlinedButton(onClick = { decide(q.optString("id"), false) }, modifier = Modifier.weight(1f)) {
                                Icon(Icons.Default.Close, null); Spacer(Modifier.width(4.dp)); Text("رفض")
                            }
                        }
                    }
                }
            }
            item {
                PurchaseCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Green only when an adapter exists and isEnabled is true; a missing or
                        // disabled adapter gets the muted tint.
                        Icon(
                            Icons.Default.Contactless, null,
                            Modifier.size(34.dp),
                            tint = if (nfc != null && nfc.isEnabled) toned(0xFF15803D) else purchaseMuted,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "قرّب جوال الموظف من هذا الجوال",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            )
                            // Three cases: no adapter, adapter switched off in settings, or ready
                            // to read. The first two point the user to the camera or to the
                            // settings.
                            Text(
                                when {
                                    nfc == null -> "هذا الجوال بلا NFC؛ امسح رمز البطاقة بالكاميرا."
                                    !nfc.isEnabled -> "شغّل NFC من إعدادات الجوال ليقرأ البطاقات."
                                    else -> "يقرأ بطاقة الموظف من تطبيقه (NFC) ويتحقق منها مع الخادم."
                                },
                                color = purchaseMuted, fontSize = 12.5.sp,
                            )
                        }
                    }
                    // Opens the camera dialog further down by setting scanning.
                    AddButton(
                        "مسح رمز البطاقة",
                        Icons.Default.QrCodeScanner,
                    ) { scanning = true }
                    // A progress bar shows while a verify call is in flight.
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    message?.let { Text(it, color = toned(0xFFB42318), fontSize = 12.5.sp) }
                }
            }

            // نتيجة آخر تحقق مع صورة الموظف وحضوره اليوم.
            result?.let { r ->
                item {
                    // A single valid flag picks the green or red background, icon and reason text
                    // together.
                    val valid = r.optBoolean("valid")
                    PurchaseCard {
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (valid) toned(0x1A15803DL)
                                    else toned(0x1AB42318L)
                                )
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                if (valid) Icons.Default.Verified else Icons.Default.GppBad,
                                null,
                                tint = if (valid) toned(0xFF15803D) else toned(0xFFB42318),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                r.optString("reason"),
                                color = if (valid) toned(0xFF15803D) else toned(0xFFB42318),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // A blank employeeNo hides the photo and identity block and the reissue
                        // button, leaving only the reason row.
                        val empNo = r.optString("employeeNo")
                        if (empNo.isNotBlank()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.size(width = 84.dp, height = 104.dp).clip(RoundedCornerShape(12.dp)).background(toned(0xFF0F2E57)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Copied into a local val so the null check smart-casts, which
                                    // a delegated state property does not allow.
                                    val p = photo
                                    if (p != null) {
                                        Image(
                                            bitmap = p.asImageBitmap(), contentDescription = null,
                                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                                        )
                                    } else {
                                        // Shows the first character of the name, or nothing when
                                        // the name is empty.
                                        Text(r.optString("name").take(1), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(r.optString("name"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                    // Blank fields are dropped before joining, so there are no
                                    // stray separators. For example, a title and a branch with no
                                    // department gives "title • branch".
                                    val org = listOf(r.optString("jobTitle"), r.optString("department"), r.optString("branch")).filter { it.isNotBlank() }
                                    Text(org.joinToString(" • "), color = purchaseMuted, fontSize = 13.sp)
                                    // Maps the token source to a label; an unrecognised kind gives
                                    // an empty label.
                                    val srcAr = when (r.optString("kind")) { "live" -> "رمز حي من الجوال"; "print" -> "رمز البطاقة"; "nfc" -> "NFC من الجوال"; else -> "" }
                                    Text("الرقم الوظيفي $empNo • $srcAr", color = purchaseMuted, fontSize = 12.5.sp)
                                    val today = r.optJSONArray("today")
                                    // A missing or empty today array shows "no attendance today".
                                    // Otherwise each entry becomes "in" or "out" plus the last
                                    // five characters of local, so a value ending in 08:15 shows
                                    // 08:15.
                                    val todayAr = if (today == null || today.length() == 0) "لم يسجّل حضورًا اليوم"
                                    else (0 until today.length()).joinToString("  ") {
                                        val one = today.optJSONObject(it)
                                        (if (one.optString("type") == "in") "حضور " else "انصراف ") + one.optString("local").takeLast(5)
                                    }
                                    Text(todayAr, fontSize = 12.5.sp)
                                }
                            }
                        }
                        // Only raises the confirmation flag; the reissue itself runs from the
                        // dialog.
                        if (empNo.isNotBlank()) TextButton(onClick = { confirmReissue = true }) { Text("إعادة إصدار البطاقة") }
                    }
                }
            }

            // سجلّ عمليات التحقق (آخر 40).
            if (!checks.isNullOrEmpty()) item { Text("سجلّ اليوم", fontWeight = FontWeight.Bold) }
            // Despite its name, this holds at most the first 40 check-log rows from the server
            // list.
            val today = checks.orEmpty().take(40)
            // Keyed by the row id, which must be unique among the log rows.
            items(today.size, key = { today[it].optString("id") }) { i ->
                val row = today[i]
                PurchaseCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(row.optString("empName"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            val via = when (row.optString("kind")) { "live" -> "رمز حي"; "print" -> "رمز بطاقة"; "nfc" -> "NFC"; else -> "" }
                            // The last eight characters of local are kept, so a value ending in
                            // 08:15:30 shows 08:15:30, followed by the source and the reason.
                            Text("${row.optString("local").takeLast(8)} • $via • ${row.optString("reason")}", color = purchaseMuted, fontSize = 12.sp)
                        }
                        val ok = row.optBoolean("valid")
                        Icon(if (ok) Icons.Default.Verified else Icons.Default.GppBad, null, tint = if (ok) toned(0xFF15803D) else toned(0xFFB42318))
                    }
                }
            }
        }
    }

    // onResult closes the dialog before verify runs. The subtitle switches to a "checking" text
    // while busy is true.
    if (scanning) {
        BarcodeCameraDialog(
            "رمز بطاقة الموظف",
            if (busy) "يتحقق…" else "وجّه الكاميرا إلى رمز البطاقة",
            onResult = { code -> scanning = false; verify(code, "qr") },
            onClose = { scanning = false },
        )
    }

    // تأكيد إعادة إصدار البطاقة (إلغاء القديمة وإصدار رمز جديد).
    val reissueTarget = result
    // reissueTarget captures result at composition, so the dialog text and the launched reissue
    // use the employee that was shown. reissueCard reports back through callbacks that set message
    // and replace result.
    if (confirmReissue && reissueTarget != null) {
        AlertDialog(
            onDismissRequest = { confirmReissue = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReissue = false
                    scope.launch { reissueCard(graph, reissueTarget, { message = it }, { result = it }) }
                }) { Text("نعم، أعد الإصدار") }
            },
            dismissButton = { TextButton(onClick = { confirmReissue = false }) { Text("تراجع") } },
            title = { Text("إعادة إصدار البطاقة؟") },
            text = { Text("تتوقف كل بطاقات ${reissueTarget.optString("name")} السابقة (المطبوعة ورموز الجوال) فورًا، ويحصل تطبيقه على البطاقة الجديدة وحده. استخدمه لبطاقة مفقودة.") },
        )
    }
}
