package com.garvonor.jiaoyi.ui
