/*
 * Stand-in for the GFS forecast's grib filter (/cgi-bin/filter_gfs_hd.pl of the forecast host the
 * wind overlay and the My Info wind widget name), for runs and tests: it cuts the asked box
 * (leftlon/rightlon in 0..360, toplat/bottomlat) and forecast hour (the "f" hour of the file asked)
 * out of its own small set of 10 m wind (data/gfs_wind.txt), between the set's hours by linear
 * interpolation, and sends the 10 m u and v it was asked for (var_UGRD, var_VGRD,
 * lev_10_m_above_ground) as GRIB2 messages (WMO FM 92 edition 2: a regular latitude/longitude grid,
 * template 3.0, scanned west to east and north to south; product template 4.0; simple packing,
 * template 5.0, to 0.1 m/s; no bitmap), dated with the run the request names. A selection with no
 * data (a box outside the set, an hour past it, no variable, a file asked in another run's
 * directory) gets status 404 and a short page.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GfsFilter implements HttpHandler {

	static final String PATH = "/cgi-bin/filter_gfs_hd.pl";
	private static final Pattern FILE = Pattern.compile("gfs\\.t(\\d\\d)z\\.mastergrb2f(\\d+)");
	private static final Pattern DIR = Pattern.compile("gfs\\.(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)");

	private final double lon0, lat0, step;
	private final int cols, rows;
	/** Forecast hours of the set, ascending, and for each the u and v grids (rows north to south). */
	private final List<Integer> hours = new ArrayList<>();
	private final List<double[][][]> winds = new ArrayList<>();

	GfsFilter(File set) throws IOException {
		Scanner s = new Scanner(String.join("\n", Files.readAllLines(set.toPath()).stream()
				.filter(l -> !l.startsWith("#")).toList())).useLocale(Locale.ROOT);
		s.next("grid");
		lon0 = s.nextDouble();
		lat0 = s.nextDouble();
		step = s.nextDouble();
		cols = s.nextInt();
		rows = s.nextInt();
		while (s.hasNext("hour")) {
			s.next();
			hours.add(s.nextInt());
			double[][][] uv = new double[2][rows][cols];
			for (double[][] g : uv)
				for (double[] row : g)
					for (int c = 0; c < cols; c++)
						row[c] = s.nextDouble();
			winds.add(uv);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		byte[] body;
		int status = 200;
		try {
			body = cut(q);
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null || body.length == 0) {
			status = 404;
			body = "<html><body>No data in the selection.</body></html>\n".getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", "text/html");
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head)
			ex.getResponseBody().write(body);
		ex.close();
	}

	/** The GRIB2 messages of the selection; empty when it holds no data. */
	private byte[] cut(Map<String, String> q) throws IOException {
		Matcher file = FILE.matcher(q.getOrDefault("file", ""));
		Matcher dir = DIR.matcher(q.getOrDefault("dir", ""));
		// a run's files (gfs.tHHz) lie only in that run's directory (gfs.YYYYMMDDHH)
		if (!file.matches() || !dir.find() || !file.group(1).equals(dir.group(4))
				|| !"on".equals(q.get("lev_10_m_above_ground")))
			return null;
		int hour = Integer.parseInt(file.group(2));
		int k = 0;
		while (k + 1 < hours.size() && hours.get(k + 1) < hour)
			k++;
		if (hour < hours.get(0) || hour > hours.get(hours.size() - 1))
			return null;
		double w = k + 1 < hours.size() ? (hour - hours.get(k)) / (double) (hours.get(k + 1) - hours.get(k)) : 0;
		int left = Integer.parseInt(q.get("leftlon")), right = Integer.parseInt(q.get("rightlon"));
		int top = Integer.parseInt(q.get("toplat")), bottom = Integer.parseInt(q.get("bottomlat"));
		// the set's columns and rows inside the box (a box over the 0/360 seam ends past 360)
		int c0 = -1, c1 = -1, r0 = -1, r1 = -1;
		for (int c = 0; c < cols; c++) {
			double lon = ((lon0 + c * step - left) % 360 + 360) % 360 + left;
			if (lon <= right) {
				c0 = c0 < 0 ? c : c0;
				c1 = c;
			}
		}
		for (int r = 0; r < rows; r++) {
			double lat = lat0 - r * step;
			if (lat <= top && lat >= bottom) {
				r0 = r0 < 0 ? r : r0;
				r1 = r;
			}
		}
		if (c0 < 0 || r0 < 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] vars = {"var_UGRD", "var_VGRD"};
		for (int p = 0; p < 2; p++) {
			if (!"on".equals(q.get(vars[p])))
				continue;
			double[][] a = winds.get(k)[p], b = winds.get(Math.min(k + 1, hours.size() - 1))[p];
			double[] values = new double[(r1 - r0 + 1) * (c1 - c0 + 1)];
			int n = 0;
			for (int r = r0; r <= r1; r++)
				for (int c = c0; c <= c1; c++)
					values[n++] = a[r][c] + (b[r][c] - a[r][c]) * w;
			int[] run = {Integer.parseInt(dir.group(1)), Integer.parseInt(dir.group(2)), Integer.parseInt(dir.group(3)),
					Integer.parseInt(dir.group(4))};
			out.write(message(run, hour, 2 + p, c1 - c0 + 1, r1 - r0 + 1, lat0 - r0 * step, lon0 + c0 * step,
					lat0 - r1 * step, lon0 + c1 * step, values));
		}
		return out.toByteArray();
	}

	/** One GRIB2 message: parameter 0/2/number (2 u, 3 v) at 10 m above ground, ni x nj points. */
	private byte[] message(int[] run, int hour, int number, int ni, int nj, double la1, double lo1, double la2,
			double lo2, double[] values) throws IOException {
		ByteArrayOutputStream sections = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(sections);
		// section 1, identification: NCEP, tables 2/1, reference time = start of forecast
		s.writeInt(21);
		s.write(new byte[] {1, 0, 7, 0, 0, 2, 1, 1});
		s.writeShort(run[0]);
		s.write(new byte[] {(byte) run[1], (byte) run[2], (byte) run[3], 0, 0, 0, 1});
		// section 3, grid definition: template 3.0, spherical earth of radius 6371229 m
		s.writeInt(72);
		s.write(new byte[] {3, 0});
		s.writeInt(ni * nj);
		s.write(new byte[] {0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		s.writeInt(ni);
		s.writeInt(nj);
		s.writeInt(0);
		s.writeInt(0);
		s.writeInt(micro(la1));
		s.writeInt(micro(lo1));
		s.write(48); // i and j increments given
		s.writeInt(micro(la2));
		s.writeInt(micro(lo2));
		s.writeInt(micro(step));
		s.writeInt(micro(step));
		s.write(0); // scanning: +i, -j, rows of i consecutive
		// section 4, product definition: template 4.0, forecast (process 96) at hour, 10 m above ground
		s.writeInt(34);
		s.write(new byte[] {4, 0, 0, 0, 0, 2, (byte) number, 2, 0, 96, 0, 0, 0, 1});
		s.writeInt(hour);
		s.write(new byte[] {103, 0});
		s.writeInt(10);
		s.write(new byte[] {(byte) 255, 0, 0, 0, 0, 0});
		// section 5, data representation: simple packing, Y = (R + X) / 10 (binary scale 0, decimal scale 1)
		long[] x = new long[values.length];
		double min = Double.MAX_VALUE;
		for (double v : values)
			min = Math.min(min, Math.round(v * 10));
		long max = 0;
		for (int i = 0; i < values.length; i++)
			max = Math.max(max, x[i] = Math.round(values[i] * 10 - min));
		int bits = 64 - Long.numberOfLeadingZeros(max);
		s.writeInt(21);
		s.write(5);
		s.writeInt(values.length);
		s.writeShort(0);
		s.writeFloat((float) min);
		s.writeShort(0);
		s.writeShort(1);
		s.write(bits);
		s.write(0);
		// section 6, no bitmap
		s.writeInt(6);
		s.write(new byte[] {6, (byte) 255});
		// section 7, the values packed on bits each, first bit first
		byte[] packed = new byte[(values.length * bits + 7) / 8];
		for (int i = 0, at = 0; i < x.length; i++)
			for (int b = bits - 1; b >= 0; b--, at++)
				if ((x[i] >> b & 1) != 0)
					packed[at / 8] |= (byte) (0x80 >> (at % 8));
		s.writeInt(5 + packed.length);
		s.write(7);
		s.write(packed);
		s.write("7777".getBytes(StandardCharsets.US_ASCII));
		// section 0, indicator: discipline 0 (meteorological), edition 2, total length
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(msg);
		m.write("GRIB".getBytes(StandardCharsets.US_ASCII));
		m.write(new byte[] {0, 0, 0, 2});
		m.writeLong(16 + sections.size());
		sections.writeTo(m);
		return msg.toByteArray();
	}

	/** Millionths of a degree, sign and magnitude as GRIB2 writes signed numbers. */
	private static int micro(double degrees) {
		int v = (int) Math.round(degrees * 1e6);
		return v < 0 ? 0x80000000 | -v : v;
	}
}
