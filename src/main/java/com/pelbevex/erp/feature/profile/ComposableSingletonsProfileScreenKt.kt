/*
 * Holds the profile screen's fixed composable content as single lambda values, so the same
 * instance is handed out on every use. The lambdas build on each other by reference.
 * verifiedBadge wraps verifiedBadgeContent in a pill Surface. helpAndPrivacySections places
 * helpRows and privacyRows inside ProfileGroup blocks under section titles.
 * verifiedAccountSection puts verifiedAccountCardContent inside ErpSettingsGroup with a note below.
 * None of them reads state or parameters, so what they draw depends only on the theme and the
 * toned colour helper.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsPageTitle
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle
import com.pelbevex.erp.ui.theme.toned

object ComposableSingletonsProfileScreenKt {

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item's content; it
   * draws only the page title.
   */
  internal val accountTitleItem: (@Composable LazyItemScope.() -> Unit) =
    {
      ErpSettingsPageTitle("الحساب")
    }

  /**
   * Badge row with a 14dp icon, a 3dp gap and then the label, padded to sit inside the rounded
   * Surface of verifiedBadge.
   */
  internal val verifiedBadgeContent: (@Composable () -> Unit) =
    {
      Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Icon(
          imageVector = Icons.Default.Verified,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = toned(0xFF0284C7)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
          text = "موثّق",
          color = toned(0xFF0369A1),
          fontSize = 11.sp,
          fontWeight = FontWeight.SemiBold
        )
      }
    }

  /**
   * RoundedCornerShape(50) rounds each corner by 50 percent of the size, so the surface is a pill
   * at any badge width.
   */
  internal val verifiedBadge: (@Composable () -> Unit) =
    {
      Surface(
        shape = RoundedCornerShape(50),
        color = toned(0xFFE0F2FE),
        content = `ComposableSingletonsProfileScreenKt`.verifiedBadgeContent
      )
    }

  /**
   * The divider sits only between the two rows, so the group shows one separator and no trailing
   * line.
   */
  internal val helpRows: (@Composable ColumnScope.() -> Unit) =
    {
      SimpleArrowRow("مقدمة عن المنتج")
      ProfileMenuDivider()
      SimpleArrowRow("الأسئلة المتكررة")
    }

  internal val privacyRows: (@Composable ColumnScope.() -> Unit) =
    {
      SimpleArrowRow("سياسة الخصوصية")
      ProfileMenuDivider()
      SimpleArrowRow("اتفاقية المستخدم")
    }

  /**
   * Each section title comes directly before its ProfileGroup; the help rows come from helpRows
   * and the privacy rows from privacyRows.
   */
  internal val helpAndPrivacySections: (@Composable ColumnScope.() -> Unit) =
    {
      ErpSettingsSectionTitle("المساعدة")
      ProfileGroup(`content` = `ComposableSingletonsProfileScreenKt`.helpRows)
      ErpSettingsSectionTitle("الخصوصية")
      ProfileGroup(`content` = `ComposableSingletonsProfileScreenKt`.privacyRows)
    }

  /**
   * Card body for the verified-account state: a circular icon badge at the start and two lines of
   * text beside it.
   */
  internal val verifiedAccountCardContent: (@Composable ColumnScope.() -> Unit) =
    {
      Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Clipping at 50 percent of a 44dp square gives a circle, and background comes after clip
        // so the fill stays inside the circle.
        Box(
          modifier = Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(toned(0xFFE0F2FE)),
          contentAlignment = Alignment.Center
        ) {
          Icon(
            imageVector = Icons.Default.Verified,
            contentDescription = null,
            tint = toned(0xFF0284C7)
          )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the 44dp badge and 12dp spacer, so
        // long text wraps instead of overflowing the row.
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          Text(
            text = "الحساب موثّق",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
          )
          // onSurfaceVariant and the smaller size set this explanation apart from the bold title
          // above it.
          Text(
            text = "حساب ACME المالك موثّق تلقائيًا دون أي إجراء. التوثيق عبر واتساب خاص بحسابات العملاء.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp
          )
        }
      }
    }

  internal val verifiedAccountSection: (@Composable ColumnScope.() -> Unit) =
    {
      ErpSettingsGroup(`content` = `ComposableSingletonsProfileScreenKt`.verifiedAccountCardContent)
      ErpSettingsNote("لتوثيق عميل أو إضافة رقم واتساب له: الاشتراك والمنصة ← الاشتراكات.")
    }

  /**
   * Hint text for the phone number field, showing the number written with its country prefix.
   */
  internal val phonePlaceholder: (@Composable () -> Unit) =
    { Text("الرقم مع مفتاح الدولة، مثل +9665…") }

  /**
   * The RowScope receiver matches a button's content slot.
   */
  internal val savePhoneLabel: (@Composable RowScope.() -> Unit) =
    { Text("حفظ الرقم") }

  internal val codeLabel: (@Composable () -> Unit) =
    { Text("الرمز") }

  internal val companyActivityTitle: (@Composable () -> Unit) =
    {
      Text(
        text = "نشاط الشركة",
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
      )
    }

  /**
   * The auto-mirrored arrow flips direction with layout direction, and the content description
   * gives screen readers a label for the icon.
   */
  internal val backIcon: (@Composable () -> Unit) =
    {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "رجوع"
      )
    }
}
