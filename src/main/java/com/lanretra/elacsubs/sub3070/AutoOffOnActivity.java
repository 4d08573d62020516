package com.lanretra.elacsubs.sub3070;

/**
 * Auto Off/On screen for these models: the generic power-mode radios and threshold slider.
 */
public class AutoOffOnActivity extends com.lanretra.elacsubs.AutoOffOnActivity {
}
