/*
 * Empty DeviceAdminReceiver subclass whose component DeviceLockManager uses for admin checks and
 * locking.
 */
package com.lorleren.app.security

import android.app.admin.DeviceAdminReceiver

class LorleRenDeviceAdminReceiver : DeviceAdminReceiver()
