/*
 * Declares two file-private string keys for fragment arguments.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
