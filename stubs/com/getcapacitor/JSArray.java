// Stand-in for the Capacitor runtime: a JSON array from the page.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
