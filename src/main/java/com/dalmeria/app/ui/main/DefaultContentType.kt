package com.dalmeria.app.ui.main
