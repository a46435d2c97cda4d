/*
 * An empty FileProvider subclass, so it keeps all inherited provider behaviour unchanged.
 */
package com.quadelin.utils;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
