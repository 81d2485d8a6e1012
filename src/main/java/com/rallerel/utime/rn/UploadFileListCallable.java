/*
 * Captures an upload module, OSS client, name, file use, options, a file list and an index, so
 * that one upload step can be deferred and run later through the Callable interface.
 */
package com.rallerel.utime.rn;

import com.facebook.react.bridge.ReadableMap;
import com.rallerel.utime.aliyun.FileUse;
import com.rallerel.utime.aliyun.MyOssClient;

import java.util.List;
import java.util.concurrent.Callable;

public final class UploadFileListCallable implements Callable {
   public final UTUploadModule uploadModule;
   public final MyOssClient ossClient;
   public final String name;
   public final FileUse fileUse;
   public final ReadableMap options;
   public final List fileList;
   public final int index;

   public UploadFileListCallable(UTUploadModule uploadModule, MyOssClient ossClient, String name, FileUse fileUse, ReadableMap options, List fileList, int index) {
      this.uploadModule = uploadModule;
      this.ossClient = ossClient;
      this.name = name;
      this.fileUse = fileUse;
      this.options = options;
      this.fileList = fileList;
      this.index = index;
   }

   @Override
   public final Object call() throws Exception {
      // Passes every captured value unchanged to the module's
      // _lambda$uploadFileListAsync$0$UTUploadModule and returns whatever that call returns,
      // letting any exception propagate.
      return this.uploadModule._lambda$uploadFileListAsync$0$UTUploadModule(this.ossClient, this.name, this.fileUse, this.options, this.fileList, this.index);
   }
}
