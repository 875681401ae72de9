package com.galdalio.clash.remote

/** Holder type for a remote service reference; ChangeNodeActivity only creates one. */
class Resource<T>
