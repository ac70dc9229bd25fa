package com.altavel.adsdk;

import com.altavel.adsdk.net.HttpUtil;

/** Parses a tracking request's answer: the body is only kept. */
public class ClickParser implements HttpUtil.Parser<String> {

    @Override
    public String parse(String body) {
        return body;
    }
}
