/*
 * The text data behind the governance module, one record a line with fields split by |:
 * countries as code|Arabic name|English name|region|portal domain (blank when no portal is listed),
 * platforms as country|group|Arabic name|English name|URL|ARGB colour|purpose.
 * GovernanceCountries and GovernancePlatforms parse them on first use.
 */
package com.pelbevex.erp.data.model

internal val governanceCountryLines = """
sa|السعودية|Saudi Arabia|gulf|my.gov.sa
ae|الإمارات|United Arab Emirates|gulf|u.ae
kw|الكويت|Kuwait|gulf|e.gov.kw
qa|قطر|Qatar|gulf|hukoomi.gov.qa
bh|البحرين|Bahrain|gulf|bahrain.bh
om|عُمان|Oman|gulf|omanportal.gov.om
ye|اليمن|Yemen|gulf|
eg|مصر|Egypt|mena|digital.gov.eg
jo|الأردن|Jordan|mena|portal.jordan.gov.jo
iq|العراق|Iraq|mena|ur.gov.iq
lb|لبنان|Lebanon|mena|
sy|سوريا|Syria|mena|
ps|فلسطين|Palestine|mena|
ma|المغرب|Morocco|mena|service-public.ma
dz|الجزائر|Algeria|mena|
tn|تونس|Tunisia|mena|
ly|ليبيا|Libya|mena|
sd|السودان|Sudan|africa|
za|جنوب أفريقيا|South Africa|africa|gov.za
ng|نيجيريا|Nigeria|africa|
ke|كينيا|Kenya|africa|ecitizen.go.ke
tr|تركيا|Turkey|europe|turkiye.gov.tr
gb|المملكة المتحدة|United Kingdom|europe|gov.uk
de|ألمانيا|Germany|europe|
fr|فرنسا|France|europe|service-public.fr
in|الهند|India|asia|india.gov.in
pk|باكستان|Pakistan|asia|
cn|الصين|China|asia|gov.cn
my|ماليزيا|Malaysia|asia|malaysia.gov.my
sg|سنغافورة|Singapore|asia|gov.sg
id|إندونيسيا|Indonesia|asia|
us|الولايات المتحدة|United States|americas|usa.gov
ca|كندا|Canada|americas|canada.ca
br|البرازيل|Brazil|americas|gov.br
au|أستراليا|Australia|oceania|australia.gov.au
""".trimIndent()

internal val GovernancePlatformLines = """
sa|services|أبشر|Absher|https://www.absher.sa|FF0B6E4F|الجوازات والأحوال المدنية والمرور وخدمات المقيمين
sa|labour|قوى|Qiwa|https://qiwa.sa|FF5A2D82|عقود العمل وتأشيرات العمالة ونقل الخدمات
sa|labour|التأمينات الاجتماعية|GOSI|https://www.gosi.gov.sa|FF0F5CA8|تسجيل المنشأة والعاملين في التأمينات
sa|commerce|وزارة التجارة|Ministry of Commerce|https://mc.gov.sa|FF00796B|السجل التجاري والأسماء التجارية
sa|commerce|وزارة الاستثمار|MISA|https://misa.gov.sa|FF1F3A93|تراخيص الاستثمار الأجنبي
sa|tax|هيئة الزكاة والضريبة والجمارك|ZATCA|https://zatca.gov.sa|FF2E7D32|ضريبة القيمة المضافة والزكاة والفوترة الإلكترونية والجمارك
sa|authorities|بلدي|Balady|https://balady.gov.sa|FF6D4C41|رخص المحلات والبناء والخدمات البلدية
ae|authorities|الهوية والجنسية|ICP|https://icp.gov.ae|FF8D6E2F|الإقامة والتأشيرات والهوية الإماراتية
ae|labour|وزارة الموارد البشرية والتوطين|MOHRE|https://www.mohre.gov.ae|FF0D47A1|تصاريح العمل وعقود العمالة
ae|tax|الهيئة الاتحادية للضرائب|FTA|https://tax.gov.ae|FF4E342E|ضريبة القيمة المضافة وضريبة الشركات
ae|ministries|وزارة الاقتصاد|Ministry of Economy|https://www.moec.gov.ae|FFB71C1C|الأنشطة الاقتصادية وحماية المستهلك
eg|tax|مصلحة الضرائب المصرية|Egyptian Tax Authority|https://www.eta.gov.eg|FF1565C0|الفاتورة الإلكترونية والإقرارات الضريبية
eg|commerce|الهيئة العامة للاستثمار|GAFI|https://www.gafi.gov.eg|FF00695C|تأسيس الشركات وتراخيص الاستثمار
gb|tax|مصلحة الضرائب والجمارك|HMRC|https://www.gov.uk/government/organisations/hm-revenue-customs|FF005EA5|الضرائب والجمارك وضريبة القيمة المضافة
gb|commerce|سجل الشركات|Companies House|https://www.gov.uk/government/organisations/companies-house|FF1D70B8|تسجيل الشركات وبياناتها السنوية
us|tax|مصلحة الضرائب|IRS|https://www.irs.gov|FF1B5E20|الضرائب الفدرالية وأرقام التعريف الضريبي
us|authorities|خدمات الجنسية والهجرة|USCIS|https://www.uscis.gov|FF0D47A1|التأشيرات والإقامة والجنسية
us|commerce|إدارة المشروعات الصغيرة|SBA|https://www.sba.gov|FF283593|تمويل المشروعات الصغيرة وإرشادها
""".trimIndent()
