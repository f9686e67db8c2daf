/*
 * Declares the JNA bindings and structures for working with Windows job objects. The Windows calls
 * run in this order: CreateJobObjectW, then SetInformationJobObject with a
 * JOBOBJECT_EXTENDED_LIMIT_INFORMATION, then OpenProcess on the child and
 * AssignProcessToJobObject. The job handle must stay open for as long as the child should live,
 * and CloseHandle releases it.
 */
package com.belnovio.cofac.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.BaseTSD.SIZE_T;
import com.sun.jna.platform.win32.BaseTSD.ULONG_PTR;
import com.sun.jna.platform.win32.WinNT.IO_COUNTERS;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The kernel32 calls of the Windows job objects, which jna-platform's Kernel32 lacks: a child
 * process put in a job with JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE ends when the job handle closes.
 * INSTANCE loads kernel32, so it is only reached on Windows.
 */
public interface Kernel32X extends StdCallLibrary {

	/**
	 * Loaded when the interface is first initialized; StdCallLibrary selects the stdcall
	 * convention that kernel32 uses on 32-bit Windows.
	 */
	Kernel32X INSTANCE = Native.load("kernel32", Kernel32X.class);

	Pointer CreateJobObjectW(Pointer lpJobAttributes, WString lpName);

	boolean SetInformationJobObject(Pointer hJob, int jobObjectInfoClass, Pointer lpJobObjectInfo, int cbJobObjectInfoLength);

	boolean AssignProcessToJobObject(Pointer hJob, Pointer hProcess);

	Pointer OpenProcess(int dwDesiredAccess, boolean bInheritHandle, int dwProcessId);

	int GetProcessId(Pointer process);

	boolean TerminateProcess(Pointer hProcess, int uExitCode);

	boolean CloseHandle(Pointer hObject);

	int GetLastError();

	/**
	 * FieldOrder must list the fields in native declaration order, because JNA lays out the
	 * structure from it; reordering breaks the memory layout the native call reads.
	 */
	@FieldOrder({ "PerProcessUserTimeLimit", "PerJobUserTimeLimit", "LimitFlags", "MinimumWorkingSetSize",
			"MaximumWorkingSetSize", "ActiveProcessLimit", "Affinity", "PriorityClass", "SchedulingClass" })
	class JOBOBJECT_BASIC_LIMIT_INFORMATION extends Structure {
		public long PerProcessUserTimeLimit;
		public long PerJobUserTimeLimit;
		public int LimitFlags;
		// SIZE_T and ULONG_PTR are pointer-sized, so the layout matches in both 32-bit and 64-bit
		// processes.
		public SIZE_T MinimumWorkingSetSize;
		public SIZE_T MaximumWorkingSetSize;
		public int ActiveProcessLimit;
		public ULONG_PTR Affinity;
		public int PriorityClass;
		public int SchedulingClass;
	}

	@FieldOrder({ "BasicLimitInformation", "IoInfo", "ProcessMemoryLimit", "JobMemoryLimit", "PeakProcessMemoryUsed",
			"PeakJobMemoryUsed" })
	class JOBOBJECT_EXTENDED_LIMIT_INFORMATION extends Structure {
		public JOBOBJECT_BASIC_LIMIT_INFORMATION BasicLimitInformation = new JOBOBJECT_BASIC_LIMIT_INFORMATION();
		public IO_COUNTERS IoInfo = new IO_COUNTERS();
		public SIZE_T ProcessMemoryLimit;
		public SIZE_T JobMemoryLimit;
		public SIZE_T PeakProcessMemoryUsed;
		public SIZE_T PeakJobMemoryUsed;
	}
}
