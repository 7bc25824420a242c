/*
 * Declares a DeviceService subclass that adds and overrides nothing.
 */
package com.dalvato.app.service;

import com.dalvato.service.DeviceService;

public class PhonebookServiceFactory extends DeviceService {}
