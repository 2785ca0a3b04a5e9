package com.lordavia.ad.callback;

/**
 * 广告统计的回调，由接入方实现
 */
public interface AdAnalysisLogger {
}
