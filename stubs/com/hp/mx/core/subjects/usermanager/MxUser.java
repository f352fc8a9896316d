// Stand-in for the management server's API: the user looking at the device list.
package com.hp.mx.core.subjects.usermanager;

public class MxUser
{
}
