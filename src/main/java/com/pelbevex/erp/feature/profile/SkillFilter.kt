/*
 * Four skill filter options, each holding a fixed Arabic title string.
 */
package com.pelbevex.erp.feature.profile

enum class SkillFilter(val title: String) { All("الكل"), On("مفعّلة"), Official("رسمي"), Mine("شخصي") }
