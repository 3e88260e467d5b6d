package com.jalrara.woodoffset;

public final class R {
	private R() {
	}

	public static final class color {
		public static int bg = 0x7f020002;
		public static int ic_bg = 0x7f020005;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_fg = 0x7f040006;

		private drawable() {
		}
	}

	public static final class id {
		public static int root = 0x7f05003a;
		public static int web = 0x7f050050;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_main = 0x7f070000;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f090001;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 0x7f0a0000;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 0x7f0c0000;

		private xml() {
		}
	}
}
