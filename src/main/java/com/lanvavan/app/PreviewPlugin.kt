/*
 * Opens a PDF from a given URL in the library's viewer activity, passing the filename and the
 * downloads folder as the save location.
 */
package com.lanvavan.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.rajat.pdfviewer.PdfViewerActivity
import com.rajat.pdfviewer.util.saveTo

@CapacitorPlugin(name = "PreviewPlugin")
class PreviewPlugin : Plugin() {
  @PluginMethod
  fun openPdf(call: PluginCall) {
    this.activity.startActivity(PdfViewerActivity.launchPdfFromUrl(
      this.activity,
      call.getString("pdfUrl"),
      call.getString("filename"),
      saveTo.DOWNLOADS,
      true
    ))
    // Resolves right after the launch, before the PDF has loaded.
    call.resolve()
  }
}
