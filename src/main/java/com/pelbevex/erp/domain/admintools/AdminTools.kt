package com.pelbevex.erp.domain.admintools
