package com.lormevio.accounting.event;

/**
 * Posted once the main screen has read the banner data.
 */
public class BannerUpdateEvent {
}
