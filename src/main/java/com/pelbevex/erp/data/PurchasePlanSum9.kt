package com.pelbevex.erp.data
