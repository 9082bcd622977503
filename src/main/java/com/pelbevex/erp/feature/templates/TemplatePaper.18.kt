package com.pelbevex.erp.feature.templates
