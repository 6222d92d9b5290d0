// Stand-in for Firebase Instance ID's result: the device token.
package com.google.firebase.iid

class InstanceIdResult(val token: String)
