package com.melberen.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's print service, which the host lacks: records the jobs handed to it.
 */
@Implements(PrintManager.class)
public class PrintServiceStandIn {
    public static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(printJobName);
        return null;
    }
}
