// Stand-in for the Audience Network SDK (an ad service no registry here serves): an ad the listeners are told about.
package com.facebook.ads;

public interface Ad {
}
