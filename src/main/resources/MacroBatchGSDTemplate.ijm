// Template of "GSD Batch Process Mode". The plug-in puts the lines input = "..."; and
// output = "..."; (folders ending with a separator) in front of it, and replaces the two markers
// below with the "Drift Correction for GSD" and the "GSD Localization" statements, which read
// infname, beadpsf_title, nslice and outfname.
run("GSD open BeadPSFs");
beadpsf_title = getTitle();
list = getFileList(input);
for (i = 0; i < list.length; i++) {
	name = toLowerCase(list[i]);
	if (!endsWith(name, ".tif") && !endsWith(name, ".tiff"))
		continue;
	open(input + list[i]);
	infname = getTitle();
	nslice = nSlices;
	// bead fiducials: the maxima of the average projection, where the beads stand out
	run("Z Project...", "projection=[Average Intensity]");
	getStatistics(area, mean, min, max);
	run("Find Maxima...", "prominence=" + (max - mean) / 2 + " output=[Point Selection]");
	getSelectionCoordinates(xs, ys);
	close();
	selectImage(infname);
	makeSelection("point", xs, ys);
	RUNCOMMAND1
	outfname = output + list[i] + ".bin";
	RUNCOMMAND2
	selectImage(beadpsf_title);
	close("\\Others");
}
close(beadpsf_title);
