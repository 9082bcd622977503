package com.pelbevex.erp.feature.hr

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Editor content for adding or editing a department: its form state, its save action and its fields.
@Composable private fun HrDepartmentEditor(hr:HrContext,rows:List<HrDepartmentRecord>,source:HrDepartmentRecord?,close:()->Unit){var arabic by remember(source){mutableStateOf(source?.arabicName.orEmpty())};var english by remember(source){mutableStateOf(source?.englishName.orEmpty())};var branch by remember(source){mutableStateOf(source?.branchName.orEmpty())};var active by remember(source){mutableStateOf(source?.isActive != false)};var error by remember{mutableStateOf<String?>(null)};val code=source?.departmentCode ?: hr.graph.nativeSyncRepository.nextHrDepartmentCode(rows);val title=if(source==null)"إضافة إدارة"else "تعديل الإدارة";val save=remember(source,hr,code,close){{if(arabic.isNotBlank()){val record=HrDepartmentRecord(departmentCode=code,arabicName=arabic.trim(),englishName=english.trim(),parentDepartmentCode=source?.parentDepartmentCode.orEmpty(),branchCode=hr.snapshot.hrBranches.firstOrNull{it.arabicName==branch || it.englishName==branch}?.branchCode.orEmpty(),branchName=branch.trim(),isActive=active);hr.run({hr.graph.nativeSyncRepository.saveHrDepartment(record)},"حُفظت الإدارة.");close()}else error="اسم الإدارة مطلوب."}};AccountingWindow(title,close,"حفظ الإدارة",false,false,save){AccountingSection("الإدارة"){Text("كود الإدارة: $code",color=purchaseMuted,fontSize=12.sp);HrTextField("الاسم العربي",arabic,remember(source){{arabic=it}});HrTextField("الاسم الإنجليزي",english,remember(source){{english=it}});HrSuggestField("الفرع (فارغ = كل الفروع)",branch,hr.snapshot.hrBranches.map{it.arabicName},remember(source){{branch=it}});HrChoice("الحالة",listOf("نشطة","موقوفة"),if(active)"نشطة"else "موقوفة",remember(source){{active=it=="نشطة"}});HrError(error)}}}
