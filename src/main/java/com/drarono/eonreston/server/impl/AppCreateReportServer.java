/*
 * An empty public class with no fields or methods of its own.
 */
package com.drarono.eonreston.server.impl;

public class AppCreateReportServer {
}
