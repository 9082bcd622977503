package com.pelbevex.erp.feature.ai
