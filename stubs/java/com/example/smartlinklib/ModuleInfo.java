// Stand-in for smartlinklib's ModuleInfo (com.example.smartlinklib, not served): the module a smart
// link found. Nothing here starts a smart link, so none is ever made.
package com.example.smartlinklib;

public class ModuleInfo {
}
