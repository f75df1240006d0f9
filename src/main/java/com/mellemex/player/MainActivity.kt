package com.mellemex.player

import android.text.TextUtils
import android.widget.TextView

// Sets the text only when it differs from the current one.
var TextView.txt: CharSequence get() = text
    set(v) { if (!TextUtils.equals(text, v)) text = v }
