package com.renvofen.app.yz.device
