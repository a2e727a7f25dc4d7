package com.solletor.tv.data
