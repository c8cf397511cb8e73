package com.pelvovan.digitalmenu;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {
    static SharedPreferences get(Context c) {
        return c.getSharedPreferences("", Context.MODE_PRIVATE);
    }
}
