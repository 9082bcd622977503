/*
 * Holds the fixed Compose content of the user-access screen as values of one Kotlin object, so
 * each icon, label, help text and menu row exists once and is reused. Each value's type matches
 * the slot it fills: plain lambdas for icon and text slots, RowScope lambdas for content laid out
 * in a row, and ColumnScope lambdas for rows stacked in a column. Since none reads state, the
 * Arabic text and icons they show never change at runtime.
 */
package com.pelbevex.erp.feature.access

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Composable lambdas of the access screen that capture no state. */
internal object ComposableSingletonsAccessScreen {
  /**
   * Error icon with a null content description, so accessibility services skip it as decorative.
   */
  internal val errorIcon: @Composable () -> Unit = {
    Icon(
      Icons.Outlined.ErrorOutline,
      contentDescription = null,
      tint = Action
    )
  }

  /**
   * Semibold "Got it" label, drawn in the same Action tint as the error icon.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "فهمت",
      color = Action,
      fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * Decorative search icon in the Muted tint.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Search,
      contentDescription = null,
      tint = Muted
    )
  }

  /**
   * Clear icon that, unlike the search icon, carries the description "Clear" so it is announced.
   */
  internal val clearIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Close,
      contentDescription = "مسح",
      tint = Muted
    )
  }

  /**
   * "Users and access" help: per-app users (tap one to stop, allow or re-invite), customers
   * counted once by phone across apps, and ERP users who can be invited to an app. The doubled
   * "\n" puts a blank line after the intro.
   */
  internal val usersAndAccessHint: @Composable RowScope.() -> Unit = {
    Hint(
      "المستخدمون والوصول",
      "هنا كل من تعرفه تطبيقات شركتك في مكان واحد:\n" +
        "\n" +
        "• المستخدمون: موظفو كل تطبيق (عمال المحطات، السائقون والوكلاء، المعلمون، الموظفون). اضغط أحدهم لإيقافه أو السماح له أو دعوته من جديد.\n" +
        "• العملاء: العميل الواحد برقمه مهما كان عدد التطبيقات التي يستخدمها.\n" +
        "• مستخدمو ERP: مستخدمو النظام في شركتك والتطبيقات التي هم فيها، ومنها تدعوهم إلى تطبيق.",
      Ink
    )
  }

  internal val inviteLabel: @Composable () -> Unit = {
    Text(text = "دعوة")
  }

  internal val inviteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null)
  }

  /**
   * Invite icon fixed at 20 dp with its own description, unlike the unsized one above.
   */
  internal val smallInviteIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.PersonAdd,
      contentDescription = "دعوة",
      modifier = Modifier.size(20.dp),
      tint = Action
    )
  }

  /**
   * "How the invite arrives": a 6-digit code sent by WhatsApp, valid 72 hours, that links the
   * phone with the chosen role. If the sending phone is not working, the code is shown to share by
   * hand.
   */
  internal val inviteDeliveryHint: @Composable RowScope.() -> Unit = {
    Hint(
      "كيف تصل الدعوة",
      "يصل للمدعو رمز من 6 أرقام على واتساب عبر Nimbus Relay، صالح 72 ساعة. يكتبه في التطبيق فيرتبط جواله بشركتك بالدور الذي اخترته.\n" +
        "\n" +
        "إن لم يكن جوال الإرسال يعمل الآن، يظهر لك الرمز لتشاركه معه بنفسك.",
      Ink
    )
  }

  /**
   * "Done" label set at 16 sp.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "تم", fontSize = 16.sp)
  }

  /**
   * "Stop access" row in the Bad colour; its subtitle says the app closes on their phone at once.
   */
  internal val stopAccessRow: @Composable ColumnScope.() -> Unit = {
    Row2(
      Icons.Default.Block,
      Bad,
      "إيقاف الوصول",
      "يُغلق التطبيق على جواله فورًا"
    )
  }

  /**
   * "Allow again" row; its subtitle says access returns only through a new invite.
   */
  internal val allowAgainRow: @Composable ColumnScope.() -> Unit = {
    Row2(
      Icons.Default.CheckCircle,
      Ok,
      "السماح من جديد",
      "يعود له الوصول بدعوة جديدة"
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "إلغاء")
  }

  /**
   * Customer help: one entry per phone number across apps, with clinic patients excluded so their
   * health data stays on the clinic pages.
   */
  internal val customerHint: @Composable RowScope.() -> Unit = {
    Hint(
      "العميل",
      "العميل الواحد يظهر مرة واحدة برقم جواله، ولو كان في أكثر من تطبيق: محفظته في الوقود، وتذاكره في النقل، وطلباته في المتجر، وأبناؤه في المدرسة.\n" +
        "\n" +
        "مرضى Nimbus Clinic لا يظهرون هنا؛ بياناتهم الصحية تبقى في صفحات العيادة.",
      Ink
    )
  }

  /**
   * "Stop" label in the Bad colour, matching the stop-access row.
   */
  internal val stopLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "إيقاف",
      color = Bad
    )
  }

  /**
   * "New invite" row, for a new phone or a code whose 72 hours have passed.
   */
  internal val newInviteRow: @Composable ColumnScope.() -> Unit = {
    Row2(
      Icons.Default.Send,
      Action,
      "دعوة جديدة",
      "لجوال جديد أو رمز انتهت مدته"
    )
  }
}
